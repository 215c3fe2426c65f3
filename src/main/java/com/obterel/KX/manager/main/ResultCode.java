package com.obterel.KX.manager.main;

/**
 * Error code in device manager's APIs.
 */
public enum ResultCode {
	/**
	 * The explicit codes, not the ordinals, are what getValue, matchesValue and getEC work with.
	 * The codes skip 64-70 and 76-79, and UNIMPLEMENTED is -1 yet declared last, so reordering
	 * constants must not change any code.
	 */
	SUCCESS(0, "Succeeded"), // Succeeded
	FAIL(1, "Failed"), // Generic failure
	USER_DUPLICATES(2, "User duplicates."), // User already exists
	USER_NOT_EXIST(3, "User does not exist."), // User does not exist
	NAME_DUPLICATES(4, "Name has already been used."), // Name has already been used
	USER_VALIDATION_FAILED(5, "Input data is invalid"), // User validation failed
	GROUP_NOT_EXIST(6, "Contain non-exist groups"), // Group does not exist
	PASSWORD_NOT_MATCH(7, "Password does not match"), // Password is not valid
	JSON_BUILD_FAIL(8, "Build JSON string failed."), // Building JSON string failed
	SESSION_INVALID(9, "Session invalid."), // Session is not exist or null
	DEVICE_NOT_FOUND(10, "Device not found."), // Device is not exist or null
	CONNECT_NO_TARGET(11, "No target specified to connect."), // No target specified

	BOUND_TARGET_NO_REMOVE(12, "Bound target cannot be removed."), // Bound target cannot be removed
	INPUT_MISSING_OR_INVALID(13, "Input missing or invalid."), // input data error
	UNEXPECTED_FATAL_ERROR(14, "Unexpected fatal error."), // Fatal error
	BOUND_TARGET_IS_UNCHANGEABLE(15, "Cannot change streams of a bound target."), // Bound target cannot be changed

	NO_RESPONSE(16, "No response."), // no response
	REQUEST_TIMEOUT(17, "Request timeout."), // Sent request timeout
	INVALID_TARGET_DATA(18, "Invalid target data."), // Target data is empty or error
	TARGET_DOES_NOT_EXIST(19, "Target does not exist."), // Target does not exist
	TGROUP_DOES_NOT_EXIST(20, "Target group does not exist."), // Target group does not exist
	CREATE_TARGET_ERROR(21, "Create target failed."), // Create target failed
	NOT_AUTHORIZED(22, "Operation is not authorized."), // Operation is not authorized
	CANNOT_CHANGE_OTHER_PREFERENCES(23, "Modifying other's preferences is not allowed."), // Can't edit other's preferences
	DEVICE_IS_OFFLINE(24, "Device is offline."), // Target device is offline
	NOT_ENOUGH_PARAMETERS(25, "Not enough parameters to do the operation."), //Not enough parameters to do operations
	RESTART_APPLICATION_ERROR(26, "Restart application error."), // Restart failed
	SELF_SESSION_NOT_KILLED(27, "Self session cannot be killed."), // Self session
															// cannot be killed
	RX_MUST_BE_MANAGED_DESKTOP(28, "Receiver is not in Desktop mode."), // Managed
																// desktop is off
	ADMINISTRATOR_RESERVED(29, "Administrator is reserved."), // Administrator role is reserved
	NO_SUBJECT_PROVIDED(30, "No subject provided when generating new certificate."), // Certificate request has no Subject
	INVALID_FILE_VERSION(31, "Uploaded file version is not correct."), // Uploaded file version is not correct
	INVALID_FILE(32, "Uploaded file is invalid."), // File is invalid for upgrading/loading license
	NO_DEVICE_SELECTED_TO_UPGRADE(33, "No device is selected to upgrade."), // No device selected to upgrade
	MANAGER_IN_MAITENANCE(34, "Manager is in maintenance."), // Manager stops other services
	INVALID_CERTIFICATE(35, "Invalid certificate file."), // Invalid certificate file
	CERTIFICATE_NOTMATCH(36, "Imported certificate does not match"), // 'Private key' and 'CSR' do not match
	CERTIFICATE_EXPIRED(37, "Certificate expired."), // Certificate is expired
	SEND_DATA_FAIL(38, "Send data to device failed."), // Send data to device failed
	CREATE_TGROUP_ERROR(39, "Create or modify target group failed."), // 'Create
															// or modify target
															// group failed.'
	PRESET_DOES_NOT_EXIST(40, "Prrofile does not exist."), // Preset is missing
	PRESET_NO_MAPPING(41, "No connection mapping in the profile."), // No port
																// mapping in
																// preset
	PRESET_MATRIX_TOOMANYTARGETS(42, "More than 1 target in matrix profile."), // More
																	// than one
																	// target
																	// found in
																	// matrix
																	// preset
	NOTHING_TO_DO(43, "Nothing to do."), // Nothing to do
	DEVICE_IN_UPGRADING(44, "Device is in upgrading."), // Device is in upgrading
	SOCKET_CLOSED(45, "Socket closed."), // Socket closed
	EXCEED_LIMIT(46, "Exceed limit."), // Limitation exceed
	WRONG_MANAGER_STATUS(47, "Manager is not in expected status."), // Manager status is not expected
	OPERATION_NOT_ALLOWED(48, "Operation is not allowed."), // Operation is not allowed
	PARAMETERS_ERROR(49, "Parameters error."), // Invalid parameters
	PASSWORD_REUSED(50, "The password has been used before."), // Password reuse
	DATABASE_ERROR(51, "Database error."), // Database does not work
	USER_LOCKED(52, "User is locked."), // Number of user entering password wrong exceeded
	USER_PASSWORD_EXPIRED(53, "Password is expired."), // Password is expired
	USER_DISABLED(54, "User is disabled."), // User is disabled
	NOT_FOUND(55, "Not found"), // Resource not found
	NOT_MODIFIED(56, "Not modified."), // Resource not modified
	WILL_RESTART(57, "Will be restarted."), // Manager will be restarted in a moment.
	LICENSE_INVALID(58, "Invalid license."), // Incorrect license
	SWITCH_NOT_FOUND(59, "Switch not found."), // switch not found
	SWITCH_DUPLICATES(60, "Switch duplicated."), // switch duplicated
	SWITCH_PARTIAL_SUCCESS(61, "Partial Success"), // Switch operation partially succeeded
	VMCN_NOT_EXIST(62, "VM, CN or Streaming does not exist."), // VM, CN or Streaming does not exist
	VMCN_DUPLICATES(63, "VM, CN or Streaming duplicates."), // VM, CN or Streaming duplicates

	/**
	 * Password-policy codes start at 71, leaving 64-70 without a constant.
	 */
	USER_PASSWORD_MINPASSLENGTH(71, "Minimum password length error."),
	USER_PASSWORD_ONELOWERCASE(72, "At lease one lower case character error."),
	USER_PASSWORD_ONEUPPERCASE(73, "At least one upper case character(A-Z) error."),
	USER_PASSWORD_ONENUMBER(74, "At least one numeric character(0-9) error."),
	USER_PASSWORD_ONESYMBOL(75, "At least one symbol character(!@#$%^&*...) error."),
	BACKUPSETTING_ERROR(80, "Backup settings is not correct."), // backup security and setting error.

	/**
	 * -1 lies outside the positive range of the other codes; getEC(-1) maps to this constant.
	 */
	UNIMPLEMENTED(-1, "Unimplemented request."); // This feature is not implemented yet

	/**
	 * Error code.
	 */
	private final Integer code;

	/**
	 * Fail message.
	 */
	private final String message;

	/**
	 * The code is stored boxed as an Integer; getValue unboxes it on every call.
	 */
	ResultCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public int getValue() {
		return code;
	}
	
	/**
	 * code is an Integer and value an int, so == unboxes and compares numerically, not by
	 * reference.
	 */
	public boolean matchesValue(int value) {
		return code == value;
	}

	/**
	 * Linear scan over values(), which returns a fresh array on each call. Codes are unique, so at
	 * most one constant matches. Any code without a constant, e.g. 64, returns null, and callers
	 * must handle that.
	 */
	public static ResultCode getEC(int code) {
		for (ResultCode ele : values()) {
			if (ele.getValue() == code)
				return ele;
		}
		return null;
	}
}
