package shared.core.base.common.data.model;

import java.io.Serializable;

/**
 * What a capture is for and, once taken, where the photo lies, when and where it was taken.
 */
public class CaptureData implements Serializable {
    private final String referenceId;
    private String imagePath, imageName, capturedAt, latLong;

    /** imagePath is the folder the photo is written to; the screen replaces it with the file's path. */
    public CaptureData(String referenceId, String imagePath) {
        this.referenceId = referenceId;
        this.imagePath = imagePath;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getCapturedAt() {
        return capturedAt;
    }

    public void setCapturedAt(String capturedAt) {
        this.capturedAt = capturedAt;
    }

    public String getLatLong() {
        return latLong;
    }

    public void setLatLong(String latLong) {
        this.latLong = latLong;
    }
}
