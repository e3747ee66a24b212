/*
 * Holds the text that the command code prints or passes to NLS.fmt as a pattern, for example the
 * service-unavailable message formatted with CPA_SERVICE_NAME. The static block hands BUNDLE_NAME
 * and this class to NLS.initializeMessages when the class is first initialized.
 */
package com.zalnoren.util.impl.commands;

import com.zalnoren.util.propertiesfile.NLS;

public class CPAMessages extends NLS {
	private static final String BUNDLE_NAME = "com.zalnoren.util.impl.commands.cpamessages";
	
	public static String PA_SERVICE_NAME;
	public static String CPA_SERVICE_NAME;

	public static String LIST_DESCRIPTION;
	public static String FILTER_BY;
	public static String DELETE_PERM_BY_BUNDLE;
	public static String DELETE_CPI_BY_NAME;
	public static String BUNDLE_LOCATION_PARAM;
	public static String CPI_NAME_PARAM;
	public static String TXT_FILE_PARAM;
	public static String CPI_IMPORT_CLEAN;
	public static String EXPORT_CPI;
	public static String IMPORT_CPI;
	public static String CLEAR_ALL_PERMISSIONS;
	public static String CLEAR_ALL_CONDITIONAL_INFO;

	public static String PA_GROUP_HELP_MSG;
	public static String CPA_GROUP_HELP_MSG;
	public static String SERVICE_NOT_AVAILABLE_MSG;
	public static String NO_CPIS_MSG;
	public static String NO_PERMS_MSG;
	public static String NO_DEFAULT_PERMS_MSG;
	public static String CLEARED_INFORMATION_MSG;
	public static String INCORRECT_CMD_MSG;
	/**
	 * Formatted with the rejected file name when it does not match *.txt on import or export.
	 */
	public static String INCORRECT_FILE_NAME_MSG;
	public static String INCORRECT_BUNDLE_LOCATION_MSG;
	public static String PERMISSIONS_FOUND_MSG;
	public static String CONDITIONAL_PERMISSIONS_FOUND_MSG;
	public static String FILE_NAME_MISSING_MSG;
	public static String BUNDLE_LOCATION_MISSING_MSG;
	public static String CPI_NAME_MISSING_MSG;
	public static String OPERATION_NOT_COMPLETED_MSG;

	public static String DELETED_SUCCESSFULLY;
	public static String IMPORTED_SUCCESSFULLY;
	public static String EXPORTED_SUCCESSFULLY;
	
	
	static {
		// Runs before any field is first read from outside, because reading a static field
		// triggers class initialization.
		NLS.initializeMessages(BUNDLE_NAME, CPAMessages.class);
	}

	/**
	 * Private because the class is only a holder of static fields.
	 */
	private CPAMessages() {
	}
}
