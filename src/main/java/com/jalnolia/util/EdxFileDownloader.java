/*
 * Fetches objects from an OSS bucket through one OSSClient, built from the app-config credentials
 * and endpoint, and saves them under the local data directory at a path derived from the object
 * key. fetchAndStore reads a gzip-compressed object and, through writeCsv, turns its binary stream
 * into tab-separated address/value lines. fetchRaw copies the bytes unchanged through saveStream.
 * Both save paths come from getLocalPath, which keeps only the key's parent folder and file name
 * and renames a .edx name to .csv. The public fetch methods block until the object has been read
 * and report any failure as false.
 */
package com.jalnolia.util;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.jalnolia.config.AppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPInputStream;

public class EdxFileDownloader {
    private OSS downloader;
    private int maxCount = Integer.MAX_VALUE;
    /**
     * Field initializers run before the constructor body, so this provider already exists when the
     * client below is built.
     */
    private OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(AppConfig.getInstance().getOssAccessKey(),AppConfig.getInstance().getOssSecret());
    /**
     * Handler for an asynchronous get; on success it converts the object exactly as fetchAndStore
     * does, using the request's object key as the path.
     */
    private OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
        @Override
        public void onSuccess(GetObjectRequest request, GetObjectResult result) {
            writeCsv(result, request.getObjectKey());
        }
        @Override
        public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {

        }
    };

    public EdxFileDownloader(Context context) {
        downloader = new OSSClient(context, AppConfig.getInstance().getOssHangzhouEndpoint(), credentialProvider);
    }

    /**
     * 判断oss上是否存在指定文件
     * @param parentPath oss上父文件夹路径
     * @param fileName 文件名称
     * @param ossBucket oss文件bucket
     * @return true 存在，false 不存在
     */
    public boolean isAvailable(String parentPath,String fileName,String ossBucket){
        PutObjectResult result = null;
        try {
            // The request uploads the local file named by fileName to the key parentPath in
            // ossBucket. True comes only from a completed put whose response carries an ETag; any
            // exception leaves result null and yields false.
            PutObjectRequest request = new PutObjectRequest(ossBucket, parentPath, fileName);
            result = downloader.putObject(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(result != null && result.getETag() != null){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 将oss上指定文件下载至本地相应路径
     * @param ossBucket oss文件bucket
     * @param ossPath oss文件路径，相对路径，与本地文件存储的相对路径一致
     * @return true 下载成功，false 下载失败
     */
    public boolean fetchAndStore(String ossBucket,String ossPath){
        GetObjectRequest request = new GetObjectRequest(ossBucket, ossPath);
        try {
            // Synchronous get, so the calling thread waits for the service. Client and service
            // exceptions, and any runtime error thrown while writing, are caught below and turn
            // into false.
            GetObjectResult result = downloader.getObject(request);
            if(writeCsv(result, ossPath)){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 将oss上指定文件以字节流方式落地存入本地相应路径
     * @param ossBucket oss上文件bucket
     * @param ossPath oss上文件路径
     * @return true写入成功，false写入失败
     */
    public boolean fetchRaw(String ossBucket, String ossPath){
        GetObjectRequest request = new GetObjectRequest(ossBucket, ossPath);
        try {
            GetObjectResult result = downloader.getObject(request);
            if(saveStream(result, ossPath)){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 读取edx文件并写入csv文件中
     * @param result oss文件输入流
     * @return true写入成功，false写入失败
     * */
    private boolean writeCsv(GetObjectResult result, String ossPath){
        InputStream inputStream = result.getObjectContent();
        String fileName = getFileName(ossPath);
        if(fileName.endsWith(".edx")){
            fileName.replace(".edx", ".csv");
        }
        // The destination comes from getLocalPath, which already maps a .edx name to .csv; that
        // path always contains a slash, so getParentFile below is not null.
        String path = getLocalPath(ossPath);
        File file = new File(path);
        // The result of mkdirs is not checked; if the folders cannot be made, opening the
        // FileOutputStream throws and the method returns false.
        if(!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        GZIPInputStream gzipInputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedInputStream bufferedInputStream = null;
        FileOutputStream fileOutputStream = null;
        DataInputStream dataInputStream = null;
        BufferedWriter bufferedWriter = null;
        try {
            // The object must be gzip data, otherwise this constructor throws an IOException
            // before the output file is opened, and the method returns false.
            gzipInputStream = new GZIPInputStream(inputStream);
            bufferedInputStream = new BufferedInputStream(gzipInputStream);
            dataInputStream = new DataInputStream(bufferedInputStream);
            fileOutputStream = new FileOutputStream(path);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            bufferedWriter = new BufferedWriter(outputStreamWriter);

            // The decompressed stream starts with an 8-byte big-endian start address followed by
            // 4-byte big-endian integers. With fewer than 8 bytes, readLong throws EOFException,
            // which the outer catch turns into false.
            long address = dataInputStream.readLong();
            try{
                do{
                    // Each int becomes one line, with the address advancing by 4 per value: start
                    // 4096 with values 7 and 9 writes "4096\t7" and "4100\t9", because the
                    // concatenation reads address before calling readInt.
                    bufferedWriter.write(address + "\t" + dataInputStream.readInt() + "\n");
                    address += 4;
                }while(true);
            }catch(EOFException e){
                bufferedWriter.flush();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(bufferedWriter != null){
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(outputStreamWriter != null){
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(fileOutputStream != null){
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(dataInputStream != null){
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(bufferedInputStream != null){
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(gzipInputStream != null){
                try {
                    gzipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
       return false;
    }

    /**
     * 将读取的输入流写入指定文件
     * @param result oss文件输入流
     * @return true写入成功，false写入失败
     * */
    private boolean saveStream(GetObjectResult result, String ossPath){
        InputStream inputStream = result.getObjectContent();
        String fileName = getFileName(ossPath);
        if(fileName.endsWith(".edx")){
            fileName.replace(".edx", ".csv");
        }
        String path = getLocalPath(ossPath);
        File file = new File(path);
        if(!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        FileOutputStream fileOutputStream = null;
        boolean ret = false;
        try {
            // Copies in 1024-byte chunks until read returns -1; ret becomes true only after the
            // whole object is written and both streams are closed.
            fileOutputStream = new FileOutputStream(path);
            int byteCount = 0;
            byte[] bytes = new byte[1024];
            while((byteCount = inputStream.read(bytes)) != -1){
                fileOutputStream.write(bytes, 0, byteCount);
            }
            inputStream.close();
            fileOutputStream.close();
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
           // Closes the output on the error path too; on the success path the stream is already
           // closed, and a second close on a FileOutputStream has no effect.
           if(fileOutputStream != null){
               try {
                   fileOutputStream.close();
               } catch (IOException e) {
                   e.printStackTrace();
               }
           }
        }
        return ret;
    }

    /**
     * 根据文件oss相对路径获取文件名称
     * @param ossRelativePath oss相对路径
     * @return fileName 文件名称
     * */
    public static String getFileName(String ossRelativePath){
        // Backslash separators are turned into slashes first, so Windows-style keys split the same
        // way; the regex "\\\\" matches a single backslash.
        if(ossRelativePath.indexOf("\\") > -1){
            ossRelativePath = ossRelativePath.replaceAll("\\\\", "/");
        }
        // Keeps the text after the last slash, or the whole string when there is none: a\b\c.edx
        // gives c.edx, and a key ending in a slash gives an empty name.
        ossRelativePath = ossRelativePath.substring(ossRelativePath.lastIndexOf("/") + 1, ossRelativePath.length());
        return ossRelativePath;
    }

    /**
     * 获取文件本地路径
     * @param ossRelativePath 文件oss相对路径
     * @return localFilePath 文件本地路径
     * */
    public static String getLocalPath(String ossRelativePath){
        String parentDirName = getParentDirName(ossRelativePath);
        String fileName = getFileName(ossRelativePath);
        String localFilePath;
        // The data path is prefixed directly, with no separator added, followed by the parent
        // folder and the name: logs/site/a.edx maps to the data path plus site/a.csv, while other
        // names keep their extension.
        if(fileName.endsWith(".edx")){
            localFilePath = StoragePaths.getDataPath() + parentDirName + "/" + fileName.replace(".edx", ".csv");
        }else{
            localFilePath = StoragePaths.getDataPath() + parentDirName + "/" + fileName;
        }
        return localFilePath;
    }

    /**
     * 获取文件父目录名称
     * @param ossRelativePath 文件oss相对路径
     * @return parentDirName 文件父目录名称
     * */
    public static String getParentDirName(String ossRelativePath){
        // Normalises separators and collapses doubled slashes, then rebuilds the path from the
        // non-empty segments, also dropping any segment spelled "null".
        ossRelativePath = ossRelativePath.replaceAll("\\\\", "/").replaceAll("//", "/");
        String[] pathPieces = ossRelativePath.split("/");
        StringBuffer sb = new StringBuffer();
        for(String key : pathPieces){
            if(key == null || "".equals(key) || "null".equals(key)){
                continue;
            }
            sb.append(key);
            sb.append("/");
        }
        // Strips the trailing slash added by the loop; an input with no usable segments leaves the
        // buffer empty, and deleteCharAt(-1) throws.
        ossRelativePath = sb.deleteCharAt(sb.lastIndexOf("/")).toString();
        pathPieces = ossRelativePath.split("/");
        // Returns the second-to-last segment, so the key needs at least two segments:
        // data\2020//site/a.edx yields site, while a.edx throws ArrayIndexOutOfBoundsException.
        return pathPieces[pathPieces.length - 2];
    }
}
