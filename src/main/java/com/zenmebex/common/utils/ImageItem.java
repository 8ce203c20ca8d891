/*
 * Serializable holder for one photo's selection flag, full and thumbnail paths, and image ID.
 */
package com.zenmebex.common.utils;

import java.io.Serializable;

/**
 * 传递照片的实体类
 */
public class ImageItem implements Serializable {

    public boolean isSelected = false;
    public String imagePath;
    public String thumbnailPath;
    //原图ID
    public String imageId;

}
