package shared.core.base.common.util;

/** Its simple name is the key of the intent extra that holds a photo file's prefix. */
public interface ImagePrefix {
}
