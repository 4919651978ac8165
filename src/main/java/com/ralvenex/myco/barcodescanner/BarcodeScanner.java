package com.ralvenex.myco.barcodescanner;

import android.content.Context;
import android.content.Intent;

/** A helper class to encapsulate the API for bar code scanning. */
public final class BarcodeScanner
{
	/** The Intent action to start the scanner service.
	 * UI code should call {@link #trigger(Context)}.
	 */
	/*package*/ static final String ACTION_START_SCANNER_SERVICE = "com.ralvenex.myco.barcodescanner.ACTION_START_SCANNER_SERVICE";

	/** The package for the Service. */
	/*package*/ static final String PACKAGE_NAME = "com.ralvenex.myco.barcodescanner";

	/** The component name of the scanner service. */
	/*package*/ static final String SERVICE_COMPONENT
			= PACKAGE_NAME + "/.ScannerService";

	/**
	 * Only static members are used, so no instance is ever needed.
	 */
	private BarcodeScanner(){} // Hide the public constructor.

	/** Trigger asynchronous scanning.
	 * This call sends an Intent to start the scanner service
	 * that activates the bar code scanner.
	 */
	public static void trigger ( Context context )
	{
		Intent intent = new Intent();
		intent.setAction ( ACTION_START_SCANNER_SERVICE );
		// Setting the package makes the Intent explicit. Android 5.0 and later reject startService
		// with an implicit Intent.
		intent.setPackage ( PACKAGE_NAME );
		context.startService ( intent );
	}
}
