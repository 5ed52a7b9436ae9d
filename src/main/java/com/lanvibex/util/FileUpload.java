/*
 * Starts HTTP POST uploads through HttpPostUpload to endpoints under
 * TalvedexApplication.HTTP_HOST. The general upload takes an array of file names and attaches the
 * caller's tag. The auction upload takes a map of files and sets no tag. Results reach the caller
 * only through the listener.
 */
package com.lanvibex.util;

import com.talvedex.TalvedexApplication;
import com.talvedex.upload.HttpPostUpload;

import java.util.Map;

public class FileUpload {

    public enum UploadType { Upload_Mp3, Upload_Img, Upload_Usericon , Upload_Log };

    public static void upload(UploadType type,String fileName[], HttpPostUpload.UploadListener listener,Object tag) {
        HttpPostUpload upload = new HttpPostUpload(listener);
    	String url = TalvedexApplication.HTTP_HOST + "/App/upload";
        upload.setUploadFiles(fileName);
        upload.setObject(tag);
        upload.execute( url );
    }
    
    public static void upload_auction(UploadType type,Map<String, String> filepathMap, HttpPostUpload.UploadListener listener) {
        HttpPostUpload upload = new HttpPostUpload(listener);
        String url = TalvedexApplication.HTTP_HOST + "/App/upload_auction_img";
        upload.setUploadFiles(filepathMap);
        upload.execute( url );
    }
}
