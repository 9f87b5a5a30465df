package org.calnenor.pmjay.kiazala;

/** An image that a question carries, kept as a file in the app's files folder. */
public class ImageData {
    private final String name, path;

    public ImageData(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
