/*
 * Holds one file part of a multipart upload and loads its bytes lazily from the app directory. The
 * constructor only records the file name. getValue opens that name through
 * FileUtil.getFileInputStream, reads the whole file and caches the bytes, unless setValue has
 * already supplied them. The part name, file name and mime setters only replace the defaults that
 * the getters return.
 */
package com.alvitra.model;

import com.alvitra.utility.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * One file part of a multipart upload (KKHVolleyRequest): the form part name, the file name sent
 * to the server, its mime type and its bytes. The defaults are those of the old uploader: part
 * "file", name "avatar.png", type "image/*".
 */
public class UploadFile {

    /**
     * A name inside the app directory, not an absolute path, since FileUtil.getFileInputStream
     * appends it to FileUtil.getLocalFilePath.
     */
    private String path;
    private String name = "file";
    private String fileName = "avatar.png";
    private String mime = "image/*";
    /**
     * The cache: null until a read succeeds or setValue is called; non-null bytes are returned as
     * they are, without reading the file again.
     */
    private byte[] value;

    /**
     * path is the local file, given as FileUtil.getFileInputStream takes it; it is read on the
     * first getValue unless setValue gave the bytes.
     */
    public UploadFile(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    /**
     * Returns null when the file cannot be opened or a read fails. Nothing is cached then, so the
     * next call tries the file again.
     */
    public byte[] getValue() {
        if (value == null) {
            FileInputStream fis = FileUtil.getFileInputStream(path);
            if (fis != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bytesRead;
                try {
                    // Copies in 1024-byte chunks until read reports the end of the file.
                    while ((bytesRead = fis.read(buffer)) > 0) {
                        bos.write(buffer, 0, bytesRead);
                    }
                    // Assigned only after the whole file has been copied, so a read that fails
                    // partway never leaves partial bytes cached.
                    value = bos.toByteArray();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed in finally, whether the read succeeded or not.
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
