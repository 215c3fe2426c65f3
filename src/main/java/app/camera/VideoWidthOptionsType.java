/*
 * Jackson type token for a String-to-String HashMap that getVideoWidth passes to OptionsParser; it
 * also keeps the device it was built for.
 */
package app.camera;

import java.util.HashMap;

import org.codehaus.jackson.type.TypeReference;

class VideoWidthOptionsType extends TypeReference<HashMap<String, String>> {
	final CameraDevice vmcn;

	VideoWidthOptionsType(CameraDevice vmcn) {
		super();
		this.vmcn = vmcn;
	}
};
