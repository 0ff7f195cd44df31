package com.valrovex.musicplayer.cloud.utils;

/**
 * Type of UploadFilesToDropboxActivity.mDropBoxParentPath, which is only ever cleared; nothing
 * shows what it would hold, so it holds nothing.
 */
public class Limiter {
}
