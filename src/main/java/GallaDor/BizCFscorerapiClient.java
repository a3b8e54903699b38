/*
 * Declares the HTTP operations of one scorer service for the AWS API Gateway mobile client, whose
 * client factory turns the interface into a working proxy. Each annotated method stands for one
 * method-and-path pair under /scorer, covering billing, device and job control, VCA jobs and job
 * rules, iOS receipts, signed URLs, subscriptions, users, trial data and dispatch tables. The
 * annotated methods take no arguments and return nothing. A call that needs path values, a body or
 * a response is therefore built as an ApiRequest and sent through execute. The interface holds no
 * state.
 */
package GallaDor;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;

/**
 * Every operation path is appended to this endpoint, including its last path segment, so
 * scorerNetcheckGet reaches the endpoint followed by /scorer/netcheck. Changing the endpoint moves
 * every operation at once.
 */
@Service(endpoint = "https://api-biz.example/biz")
public interface BizCFscorerapiClient {

    /**
     * @param request request
     * @return response
     */
    ApiResponse execute(ApiRequest request);

    /**
     * Method names join the path segments in camel case and end with the HTTP verb, so GET
     * /scorer/billing/activities becomes scorerBillingActivitiesGet. Placeholders lose their
     * braces, and hyphens and underscores are dropped, so {device} becomes Device and
     * untreated-receipt becomes UntreatedReceipt.
     */
    @Operation(method = "GET", path = "/scorer/billing/activities")
    void scorerBillingActivitiesGet();

    /**
     * OPTIONS entries accompany the resource paths in this interface; OPTIONS is the HTTP method
     * browsers send for CORS preflight checks.
     */
    @Operation(method = "OPTIONS", path = "/scorer/billing/activities")
    void scorerBillingActivitiesOptions();

    @Operation(method = "GET", path = "/scorer/billing/stripe")
    void scorerBillingStripeGet();

    @Operation(method = "OPTIONS", path = "/scorer/billing/stripe")
    void scorerBillingStripeOptions();

    /**
     * POST and PUT on the same path are separate operations, and neither method takes an argument,
     * so any request body for them must go through execute.
     */
    @Operation(method = "POST", path = "/scorer/billing/stripe")
    void scorerBillingStripePost();

    @Operation(method = "PUT", path = "/scorer/billing/stripe")
    void scorerBillingStripePut();

    @Operation(method = "GET", path = "/scorer/classes")
    void scorerClassesGet();

    @Operation(method = "OPTIONS", path = "/scorer/classes")
    void scorerClassesOptions();

    /**
     * {device} is a template segment that stands for one concrete device identifier, and it recurs
     * in every /scorer/devices/{device} operation below.
     */
    @Operation(method = "DELETE", path = "/scorer/devices/{device}")
    void scorerDevicesDeviceDelete();

    @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/jobs/images")
    void scorerDevicesDeviceJobsImagesOptions();

    @Operation(method = "POST", path = "/scorer/devices/{device}/jobs/images")
    void scorerDevicesDeviceJobsImagesPost();

    /**
     * jobs/{job} sits beside the literal paths jobs/images, jobs/markers and jobs/movies, so those
     * three words are fixed segments and not values of {job}.
     */
    @Operation(method = "GET", path = "/scorer/devices/{device}/jobs/{job}")
    void scorerDevicesDeviceJobsJobGet();

    @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/jobs/{job}")
    void scorerDevicesDeviceJobsJobOptions();

    @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/jobs/markers")
    void scorerDevicesDeviceJobsMarkersOptions();

    @Operation(method = "POST", path = "/scorer/devices/{device}/jobs/markers")
    void scorerDevicesDeviceJobsMarkersPost();

    @Operation(method = "GET", path = "/scorer/devices/{device}/jobs/movies")
    void scorerDevicesDeviceJobsMoviesGet();

    @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/jobs/movies")
    void scorerDevicesDeviceJobsMoviesOptions();

    @Operation(method = "POST", path = "/scorer/devices/{device}/jobs/movies")
    void scorerDevicesDeviceJobsMoviesPost();

    @Operation(method = "GET", path = "/scorer/devices/{device}/markers")
    void scorerDevicesDeviceMarkersGet();

    @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/markers")
    void scorerDevicesDeviceMarkersOptions();

    @Operation(method = "GET", path = "/scorer/devices/{device}/movies")
    void scorerDevicesDeviceMoviesGet();

    @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/movies")
    void scorerDevicesDeviceMoviesOptions();

    @Operation(method = "OPTIONS", path = "/scorer/devices/{device}")
    void scorerDevicesDeviceOptions();

    @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/reboot")
    void scorerDevicesDeviceRebootOptions();

    @Operation(method = "PUT", path = "/scorer/devices/{device}/reboot")
    void scorerDevicesDeviceRebootPut();

    @Operation(method = "GET", path = "/scorer/devices/{device}/status")
    void scorerDevicesDeviceStatusGet();

    @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/status")
    void scorerDevicesDeviceStatusOptions();

    @Operation(method = "GET", path = "/scorer/devices/{device}/vcajobrules")
    void scorerDevicesDeviceVcajobrulesGet();

    @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/vcajobrules")
    void scorerDevicesDeviceVcajobrulesOptions();

    @Operation(method = "POST", path = "/scorer/devices/{device}/vcajobrules")
    void scorerDevicesDeviceVcajobrulesPost();

    /**
     * running is a fixed segment at the same depth as {vcajobrule}, so GET on vcajobrules/running
     * and GET on vcajobrules/{vcajobrule} are distinct operations.
     */
    @Operation(method = "GET", path = "/scorer/devices/{device}/vcajobrules/running")
    void scorerDevicesDeviceVcajobrulesRunningGet();

    @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/vcajobrules/running")
    void scorerDevicesDeviceVcajobrulesRunningOptions();

    @Operation(method = "GET", path = "/scorer/devices/{device}/vcajobrules/{vcajobrule}")
    void scorerDevicesDeviceVcajobrulesVcajobruleGet();

    @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/vcajobrules/{vcajobrule}")
    void scorerDevicesDeviceVcajobrulesVcajobruleOptions();

    /**
     * Stopping a rule is a PUT on its stop subpath, which is keyed by both {device} and
     * {vcajobrule}, so such a request needs two path values.
     */
    @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/vcajobrules/{vcajobrule}/stop")
    void scorerDevicesDeviceVcajobrulesVcajobruleStopOptions();

    @Operation(method = "PUT", path = "/scorer/devices/{device}/vcajobrules/{vcajobrule}/stop")
    void scorerDevicesDeviceVcajobrulesVcajobruleStopPut();

    /**
     * vcajobs offers GET, POST, a running subpath and per-job lookup like vcajobrules, but it has
     * no stop operation here.
     */
    @Operation(method = "GET", path = "/scorer/devices/{device}/vcajobs")
    void scorerDevicesDeviceVcajobsGet();

    @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/vcajobs")
    void scorerDevicesDeviceVcajobsOptions();

    @Operation(method = "POST", path = "/scorer/devices/{device}/vcajobs")
    void scorerDevicesDeviceVcajobsPost();

    @Operation(method = "GET", path = "/scorer/devices/{device}/vcajobs/running")
    void scorerDevicesDeviceVcajobsRunningGet();

    @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/vcajobs/running")
    void scorerDevicesDeviceVcajobsRunningOptions();

    @Operation(method = "GET", path = "/scorer/devices/{device}/vcajobs/{vcajob}")
    void scorerDevicesDeviceVcajobsVcajobGet();

    @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/vcajobs/{vcajob}")
    void scorerDevicesDeviceVcajobsVcajobOptions();

    /**
     * The devices collection path takes POST and PUT here but has no GET operation.
     */
    @Operation(method = "OPTIONS", path = "/scorer/devices")
    void scorerDevicesOptions();

    @Operation(method = "POST", path = "/scorer/devices")
    void scorerDevicesPost();

    @Operation(method = "PUT", path = "/scorer/devices")
    void scorerDevicesPut();

    /**
     * replace is a fixed segment at the same depth as {device}, so DELETE on
     * /scorer/devices/replace and DELETE on /scorer/devices/{device} are different operations.
     * replace also has its own log subpath, which takes POST.
     */
    @Operation(method = "DELETE", path = "/scorer/devices/replace")
    void scorerDevicesReplaceDelete();

    @Operation(method = "OPTIONS", path = "/scorer/devices/replace/log")
    void scorerDevicesReplaceLogOptions();

    @Operation(method = "POST", path = "/scorer/devices/replace/log")
    void scorerDevicesReplaceLogPost();

    @Operation(method = "OPTIONS", path = "/scorer/devices/replace")
    void scorerDevicesReplaceOptions();

    @Operation(method = "PUT", path = "/scorer/devices/replace")
    void scorerDevicesReplacePut();

    /**
     * Both receipt resources accept only POST besides OPTIONS.
     */
    @Operation(method = "OPTIONS", path = "/scorer/ios/receipt")
    void scorerIosReceiptOptions();

    @Operation(method = "POST", path = "/scorer/ios/receipt")
    void scorerIosReceiptPost();

    @Operation(method = "OPTIONS", path = "/scorer/ios/untreated-receipt")
    void scorerIosUntreatedReceiptOptions();

    @Operation(method = "POST", path = "/scorer/ios/untreated-receipt")
    void scorerIosUntreatedReceiptPost();

    @Operation(method = "GET", path = "/scorer/netcheck")
    void scorerNetcheckGet();

    @Operation(method = "OPTIONS", path = "/scorer/netcheck")
    void scorerNetcheckOptions();

    @Operation(method = "OPTIONS", path = "/scorer/pseudo")
    void scorerPseudoOptions();

    @Operation(method = "POST", path = "/scorer/pseudo")
    void scorerPseudoPost();

    @Operation(method = "OPTIONS", path = "/scorer/subscription/device/modify")
    void scorerSubscriptionDeviceModifyOptions();

    @Operation(method = "POST", path = "/scorer/subscription/device/modify")
    void scorerSubscriptionDeviceModifyPost();

    /**
     * The status is addressed by a {cognitoId} path value. The placeholder keeps its camel case in
     * the name, giving scorerSubscriptionStatusCognitoIdGet.
     */
    @Operation(method = "GET", path = "/scorer/subscription/status/{cognitoId}")
    void scorerSubscriptionStatusCognitoIdGet();

    @Operation(method = "OPTIONS", path = "/scorer/subscription/status/{cognitoId}")
    void scorerSubscriptionStatusCognitoIdOptions();

    /**
     * Each of the four signed-URL resources (image, movie, scorerimage, text) offers only GET and
     * OPTIONS.
     */
    @Operation(method = "GET", path = "/scorer/url/image/signed")
    void scorerUrlImageSignedGet();

    @Operation(method = "OPTIONS", path = "/scorer/url/image/signed")
    void scorerUrlImageSignedOptions();

    @Operation(method = "GET", path = "/scorer/url/movie/signed")
    void scorerUrlMovieSignedGet();

    @Operation(method = "OPTIONS", path = "/scorer/url/movie/signed")
    void scorerUrlMovieSignedOptions();

    @Operation(method = "GET", path = "/scorer/url/scorerimage/signed")
    void scorerUrlScorerimageSignedGet();

    @Operation(method = "OPTIONS", path = "/scorer/url/scorerimage/signed")
    void scorerUrlScorerimageSignedOptions();

    @Operation(method = "GET", path = "/scorer/url/text/signed")
    void scorerUrlTextSignedGet();

    @Operation(method = "OPTIONS", path = "/scorer/url/text/signed")
    void scorerUrlTextSignedOptions();

    @Operation(method = "GET", path = "/scorer/users/{user}/algorithms")
    void scorerUsersUserAlgorithmsGet();

    @Operation(method = "OPTIONS", path = "/scorer/users/{user}/algorithms")
    void scorerUsersUserAlgorithmsOptions();

    /**
     * customer-data and virtual-device take GET and POST. The two movie-path resources take only
     * GET.
     */
    @Operation(method = "GET", path = "/scorer/vca-trial/customer-data")
    void scorerVcaTrialCustomerDataGet();

    @Operation(method = "OPTIONS", path = "/scorer/vca-trial/customer-data")
    void scorerVcaTrialCustomerDataOptions();

    @Operation(method = "POST", path = "/scorer/vca-trial/customer-data")
    void scorerVcaTrialCustomerDataPost();

    @Operation(method = "GET", path = "/scorer/vca-trial/download-movie-path")
    void scorerVcaTrialDownloadMoviePathGet();

    @Operation(method = "OPTIONS", path = "/scorer/vca-trial/download-movie-path")
    void scorerVcaTrialDownloadMoviePathOptions();

    @Operation(method = "GET", path = "/scorer/vca-trial/upload-movie-path")
    void scorerVcaTrialUploadMoviePathGet();

    @Operation(method = "OPTIONS", path = "/scorer/vca-trial/upload-movie-path")
    void scorerVcaTrialUploadMoviePathOptions();

    @Operation(method = "GET", path = "/scorer/vca-trial/virtual-device")
    void scorerVcaTrialVirtualDeviceGet();

    @Operation(method = "OPTIONS", path = "/scorer/vca-trial/virtual-device")
    void scorerVcaTrialVirtualDeviceOptions();

    @Operation(method = "POST", path = "/scorer/vca-trial/virtual-device")
    void scorerVcaTrialVirtualDevicePost();

    /**
     * {virtual_device} keeps its underscore in the path but becomes VirtualDevice in the method
     * name. Dispatch tables are written with PUT and have no GET here.
     */
    @Operation(method = "OPTIONS", path = "/scorer/vldispatchtables/{virtual_device}")
    void scorerVldispatchtablesVirtualDeviceOptions();

    @Operation(method = "PUT", path = "/scorer/vldispatchtables/{virtual_device}")
    void scorerVldispatchtablesVirtualDevicePut();

}
