/*
 * Predicate set on FileOperationOptions; a listed file for which accept returns false is left out.
 */
package com.mirovio.neptune.cloudstorage.client;

/**
 * Decides which listed cloud files are kept.
 */
public interface ICloudFileFilter {

    boolean accept(ICloudFile cloudFile);
}
