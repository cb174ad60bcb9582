package com.teltario.story.util;

/**
 * Type of CurlActivity's unused share-page disk cache field; nothing creates one.
 */
public class DiskLruCache {
}
