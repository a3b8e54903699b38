/*
 * Declares the HTTP operations of one API Gateway service as a Java interface, for the AWS Mobile
 * SDK API Gateway connector to back with a generated client. The @Service endpoint is the base
 * URL, and each @Operation pairs an HTTP method with a path template relative to it. The annotated
 * methods take no arguments and return nothing, so a request that needs a concrete device or job
 * in its path, query values, headers or a body is built as an ApiRequest and sent through execute,
 * whose ApiResponse carries the reply back. Every path that has a GET, POST, PUT or DELETE
 * operation also has an OPTIONS operation on the same path.
 */
package GarvoTix;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;

/**
 * Every operation path below is appended to this base URL, so changing it moves all operations at
 * once while their paths stay the same.
 */
@Service(endpoint="https://crest-api.example/crest")
public interface CrestscorerapiClient {

        /**
         * A generic invoker to invoke any API Gateway endpoint.
         * @param request
         * @return ApiResponse
         */
        ApiResponse execute(ApiRequest request);

        /**
         * Method names follow one pattern: the path segments in camel case, with placeholders
         * spelled out, then the HTTP method, so DELETE on /scorer/devices/{device} becomes
         * scorerDevicesDeviceDelete.
         */
        @Operation(method = "DELETE", path = "/scorer/devices/{device}")
        void scorerDevicesDeviceDelete();

        @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/jobs/images")
        void scorerDevicesDeviceJobsImagesOptions();

        @Operation(method = "POST", path = "/scorer/devices/{device}/jobs/images")
        void scorerDevicesDeviceJobsImagesPost();

        /**
         * The {job} template sits at the same depth as the literal segments images, markers and
         * movies; which resource a request for one of those paths reaches is settled by the
         * gateway's routing, not by this interface.
         */
        @Operation(method = "GET", path = "/scorer/devices/{device}/jobs/{job}")
        void scorerDevicesDeviceJobsJobGet();

        @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/jobs/{job}")
        void scorerDevicesDeviceJobsJobOptions();

        @Operation(method = "OPTIONS", path = "/scorer/devices/{device}/jobs/markers")
        void scorerDevicesDeviceJobsMarkersOptions();

        @Operation(method = "POST", path = "/scorer/devices/{device}/jobs/markers")
        void scorerDevicesDeviceJobsMarkersPost();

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

        @Operation(method = "OPTIONS", path = "/scorer/devices")
        void scorerDevicesOptions();

        /**
         * POST here and PUT below share the /scorer/devices path and are told apart only by the
         * HTTP method.
         */
        @Operation(method = "POST", path = "/scorer/devices")
        void scorerDevicesPost();

        @Operation(method = "PUT", path = "/scorer/devices")
        void scorerDevicesPut();

        @Operation(method = "GET", path = "/scorer/netcheck")
        void scorerNetcheckGet();

        @Operation(method = "OPTIONS", path = "/scorer/netcheck")
        void scorerNetcheckOptions();

        /**
         * The four /scorer/url/.../signed paths (image, movie, scorerimage, text) each carry the
         * same GET and OPTIONS pair and differ only in their middle segment.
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

        @Operation(method = "OPTIONS", path = "/scorer/vldispatchtables/{virtual_device}")
        void scorerVldispatchtablesVirtualDeviceOptions();

        @Operation(method = "PUT", path = "/scorer/vldispatchtables/{virtual_device}")
        void scorerVldispatchtablesVirtualDevicePut();

}
