/*
 * Jackson type token for a String-to-String HashMap that getVideoHeight passes to OptionsParser;
 * it also keeps the device it was built for.
 */
package app.camera;

import java.util.HashMap;

import org.codehaus.jackson.type.TypeReference;

class VideoHeightOptionsType extends TypeReference<HashMap<String, String>> {
	final CameraDevice vmcn;

	VideoHeightOptionsType(CameraDevice vmcn) {
		super();
		this.vmcn = vmcn;
	}
};
