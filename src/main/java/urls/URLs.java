/*
 * Holds the app's fixed web addresses and picks the device-service base address for the realm that
 * AppHelper reports.
 */
package urls;

import amazon.AppHelper;

public class URLs
{
	public static String SCORER_MANAGEMENT_URL_PUB = "https://console.app.example/login";
	public static String SCORER_MANAGEMENT_URL_CREST = "https://console-b.app.example/login";
	public static String SCORER_MANAGEMENT_URL_DEV = "https://staging.app.example/login";
	public static String PRIVACY_POLICY = "http://policy.app.example/pp";
	public static String LambdaServiceUrl_dev = "https://api.app.example/dev/beta/devices/" ;
	public static String LambdaServiceUrl_pub = "https://api.app.example/prod/beta/devices/" ;
	public static String LambdaServiceUrl_crest = "https://api.app.example/prod/beta/devices/" ;

	/**
	 * Compares the realm case-insensitively, so "PUB" matches "pub"; the realm must be non-null,
	 * since equalsIgnoreCase is called on it.
	 */
	static public String GetLamdaServiceUrl()
	{
		String realm = AppHelper.getRealm () ;

		if ( realm.equalsIgnoreCase("pub") )
		{
			return LambdaServiceUrl_pub  ;
		}

		if ( realm.equalsIgnoreCase("crest") )
		{
			return LambdaServiceUrl_crest  ;
		}

		if ( realm.equalsIgnoreCase("dev") )
		{
			return LambdaServiceUrl_dev  ;
		}

		// Any realm other than pub, crest or dev, such as an empty string, also gets the dev
		// service address.
		return LambdaServiceUrl_dev  ;
		
	}

}
