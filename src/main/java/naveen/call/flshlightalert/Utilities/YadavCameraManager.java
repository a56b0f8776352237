package naveen.call.flshlightalert.Utilities;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Process-wide singleton over the torch of the first camera that has a flash; init must run
 * before the flash is turned on or off.
 */
public class YadavCameraManager {

    private static YadavCameraManager mInstance;
    private CameraManager cameraManager;
    private String cameraId;

    private YadavCameraManager() {
    }

    public static YadavCameraManager getInstance() {
        if (mInstance == null) {
            mInstance = new YadavCameraManager();
        }
        return mInstance;
    }

    public void init(Context context) throws CameraAccessException {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        for (String id : cameraManager.getCameraIdList()) {
            if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                cameraId = id;
                return;
            }
        }
        throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "No camera with a flash");
    }

    public void turnOnFlash() throws CameraAccessException {
        cameraManager.setTorchMode(cameraId, true);
    }

    public void turnOffFlash() throws CameraAccessException {
        cameraManager.setTorchMode(cameraId, false);
    }

    /**
     * Turns the torch off and forgets the camera; a failure is only printed.
     */
    public void release() {
        try {
            if (cameraId != null) {
                turnOffFlash();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        cameraId = null;
    }
}
