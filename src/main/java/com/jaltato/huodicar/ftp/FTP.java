/*
 * Wraps an Apache Commons Net FTPClient to upload single files and whole local trees, download one
 * or all files of a remote directory with resume, delete a remote file, list remote .apk names and
 * read a JSON update descriptor. Each public operation opens its own session through connect(),
 * which logs in and sets up passive binary transfers and the server type. It then ends the session
 * through disconnect() or close(), which drops the client so the next connect() builds a fresh
 * one. Server coordinates live in static fields, so every instance uses whatever values a
 * constructor or setServer stored last. Results reach caller-supplied listeners as FTPContants
 * message strings and status codes.
 */
package com.jaltato.huodicar.ftp;

import android.content.Context;

import com.jaltato.huodicar.common.ServerSettings;
import com.jaltato.huodicar.log.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONException;
import org.json.JSONObject;

public class FTP {

    private static final String TAG = "FTP";

    // host
    private static String host = "203.0.113.10";
    // port
    private static int port = 21;

    // user name
    private static String username = "";
    //user password
    private static String password = "";

    /**
     * Created lazily by connect() and set to null by disconnect(), so it is only usable between
     * those two calls.
     */
    private FTPClient client;

    /**
     * uploadFile passes an FTPContants upload message, a size of 0 and the local file.
     */
    public interface UploadProgressListener {

        void onUploadProgress(String currentStep, long uploadSize, File file);

    }

    /**
     * status is one of the FTPContants STATUS_ codes; during STATUS_DOWNLOADING the size argument
     * carries a percentage rather than a byte count.
     */
    public interface DownLoadProgressListener {
        void onDownLoadProgress(int status, String currentStep, long uploadSize, File file);
    }

    /**
     * deleteFile reports connect, delete and disconnect outcomes as FTPContants strings.
     */
    public interface DeleteFileProgressListener {
        void onDeleteProgress(String currentStep);
    }

    /**
     * construction method
     */
    public FTP() {

        // Resets the shared static defaults on every construction, then lets a non-null URI from
        // ServerSettings override them.
        host = "203.0.113.10";
        port = 21;
        username = "guest";
        password = "YOUR_FTP_PASSWORD";
        URI server = ServerSettings.of(host);
        if (server != null) {
            host = server.getHost();
            // URI.getPort() yields -1 when the URI names no port, and that value is stored as is.
            port = server.getPort();
            if (server.getUserInfo() != null) {
                // Splitting at the first colon only keeps colons inside the password, e.g. "u:p:q"
                // gives user "u" and password "p:q"; user info with no colon has no index 1 and
                // throws.
                username = server.getUserInfo().split(":", 2)[0];
                password = server.getUserInfo().split(":", 2)[1];
            }
        }
        client = new FTPClient();


    }

    public FTP(String host, String username, String password) {

        // The fields are static, so these values replace the server for every FTP instance; the
        // port is always reset to 21.
        this.host = host;
        this.port = 21;
        this.username = username;
        this.password = password;
        client = new FTPClient();
    }

    /**
     * Only updates the shared coordinates; an open session is unaffected until the next connect().
     */
    public void setServer(String host, String username, String password) {

        this.host = host;
        this.port = 21;
        this.username = username;
        this.password = password;
    }

    /**
     * connect ftp the service
     *
     * 连接ftp服务器，并设置参数
     *
     * @throws IOException
     */
    public void connect() throws IOException {

        if (client == null) {
            client = new FTPClient();
        }

        // set encode support Chinese
        client.setControlEncoding("UTF-8");
        // Control and connect timeouts are 180 seconds, while the data-socket timeout set after
        // login is 30 seconds.
        client.setDefaultTimeout(180 * 1000);
        client.setConnectTimeout(180 * 1000);
        // connect service
        client.connect(host, port);
        // return response code
        int reply = client.getReplyCode();
        // A non-2xx greeting aborts before any credentials are sent, closing the socket first.
        if (!FTPReply.isPositiveCompletion(reply)) {
            client.disconnect();
            throw new IOException("connect fail: " + reply);
        } else {
            // login with username and password
            client.login(username, password);
            reply = client.getReplyCode();
            // A rejected login also disconnects and carries the reply code, e.g. 530, in the
            // exception message.
            if (!FTPReply.isPositiveCompletion(reply)) {
                client.disconnect();
                throw new IOException("connect fail: " + reply);
            } else {
                // The first word of the SYST reply, such as UNIX from "UNIX Type: L8", selects the
                // listing parser that listFiles later uses.
                FTPClientConfig config = new FTPClientConfig(client.getSystemType().split(" ")[0]);//解析服务器类型
                config.setServerLanguageCode("zh");
                client.configure(config);
                // set local passive mode
                client.enterLocalPassiveMode();
                // set the time to wait for data
                client.setSoTimeout(30 * 1000);
                // set file type, binary
                client.setFileType(FTPClient.BINARY_FILE_TYPE);
            }
        }
    }

    /**
     * disconnect
     *
     * 断开ftp
     *
     * @throws IOException
     */
    public void disconnect() throws IOException {

        // A second call does nothing because the client is cleared; logout runs before disconnect
        // so the server receives QUIT.
        if (client != null) {
            client.logout();
            client.disconnect();
            client = null;
        }
    }

    /**
     * 上传单个文件到服务器目录
     *
     * @param localFile  本地文件
     * @param serverPath 服务器目录
     */
    public void uploadFile(final File localFile, final String serverPath, final UploadProgressListener mUploadProgressListener) throws IOException {
        //连接目录
        createRemoteDirectory(serverPath);
        // createRemoteDirectory has already connected, so the store runs in that session; the
        // listener is dereferenced unconditionally and the session is closed whatever the result.
        if (storeFile(localFile, serverPath)) {//上传成功
            mUploadProgressListener.onUploadProgress(FTPContants.MSG_UPLOAD_SUCCESS, 0, localFile);
        } else {
            mUploadProgressListener.onUploadProgress(FTPContants.MSG_UPLOAD_FAILED, 0, localFile);
        }
        close();
    }

    /**
     * Mirrors a local tree onto the server depth first: files go into serverPath and each
     * subdirectory recurses into serverPath/name.
     */
    public void uploadDirectory(File localFile, final String serverPath) throws IOException {

        // A missing local path returns at once, without connecting.
        if (!localFile.exists()) {
            return;
        }

        File[] files = localFile.listFiles();
        //连接目录
        createRemoteDirectory(serverPath);
        client.enterLocalPassiveMode();
        for (File childFile : files) {
            if (childFile.isDirectory()) {
                uploadDirectory(childFile, serverPath + "/" + childFile.getName());
                // The child call ended with close(), so this reconnects and returns to the parent
                // remote directory before its remaining files are stored.
                createRemoteDirectory(serverPath);
            } else {
                // The boolean result is discarded, so one failed file does not stop the rest.
                storeFile(childFile, serverPath);
            }
        }
        close();
    }


    /**
     * Stores under the local file name in the current session and returns the server's store
     * result; the input stream is closed after the transfer.
     */
    private boolean storeFile(File localFile, String serverPath) throws IOException {
        client.changeWorkingDirectory(serverPath);
        InputStream localFileInput = new FileInputStream(localFile);
        client.enterLocalPassiveMode();
        boolean isUpload = client.storeFile(localFile.getName(), localFileInput);
        localFileInput.close();

        return isUpload;
    }

    //创建目录
    private void createRemoteDirectory(String remote) {
        // Every call opens a new session; connection errors are printed, not rethrown.
        try {
            connect();
            client.changeWorkingDirectory(remote);
            client.setFileType(FTPClient.BINARY_FILE_TYPE);
            // The makeDirectory result is ignored, so an already existing directory is not an
            // error.
            client.makeDirectory(remote);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private LinkedList<File> files = new LinkedList<File>();
    private int count = 0;

    /**
     * Walks the given entries depth first, descending into directories and appending regular files
     * to files, which is cleared on each entry.
     */
    private void collectFile(File[] travellingFiles) {
        this.files.clear();
        for (File file : travellingFiles) {
            if (file.isDirectory()) { // 如果是文件夹，递归
                collectFile(file.listFiles());
            } else {
                files.add(file);
            }
        }
    }

    /**
     * from ftp download file
     *
     * 设置断点续传 可在此断开后重新开启
     *
     * @param remoteDirectory the storage path of ftp file
     * @param remoteFileName  the name of the ftp file to download, null for all files
     * @param localDirectory  The path of the local file store
     * @param localFileName   The name of the downloaded file
     * @param listener        receives the download progress
     * @throws Exception
     */
    public void downloadFile(String remoteDirectory, String remoteFileName, String localDirectory, String localFileName, final DownLoadProgressListener listener) throws Exception {
        LogUtils.info(TAG, "--downloadFile--" + "serverPath = " + remoteDirectory + ",ftpfile = " + remoteFileName
                + ",localPath = " + localDirectory);
        count = 0;
        // A connection failure is reported as STATUS_FAILED and ends the call without throwing.
        try {
            connect();
            listener.onDownLoadProgress(FTPContants.STATUS_CONNECTED, FTPContants.MSG_CONNECT_SUCCESS, 0, null);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onDownLoadProgress(FTPContants.STATUS_FAILED, FTPContants.MSG_CONNECT_FAILED, 0, null);
            return;
        }
        client.changeWorkingDirectory(remoteDirectory);
        FTPFile[] fs = client.listFiles(remoteDirectory);
        count = fs.length;
        // An empty listing is reported as STATUS_FILE_NOT_FOUND and ends the call.
        if (count == 0) {

            listener.onDownLoadProgress(FTPContants.STATUS_FILE_NOT_FOUND, FTPContants.MSG_FILE_NOT_EXIST, 0, null);
            return;
        }
        //判断本地目录是否都存在，不存在建立目录
        File tempDownLoadFile = new File(localDirectory);
        if (!tempDownLoadFile.exists()) {
            tempDownLoadFile.mkdirs();
            LogUtils.info(TAG, "mkFile ---->" + tempDownLoadFile.getAbsolutePath());
        }
        for (FTPFile mFile : fs) {
            if (!mFile.isDirectory()) {
                String localPath;
                // Without localFileName each remote name becomes its own local file, kept only if
                // it resolves inside localDirectory, so a listed name like "../x" is skipped; with
                // a name given, every match writes to that one file.
                if (localFileName == null) {
                    localPath = localDirectory + "/" + mFile.getName(); // 如果不存在需要建立
                    if (!isInsideDirectory(tempDownLoadFile, new File(localPath))) {
                        LogUtils.info(TAG, "skip file outside local directory ---->" + mFile.getName());
                        continue;
                    }
                } else {
                    localPath = localDirectory + "/" + localFileName; // 如果不存在需要建立
                }

                // Plain concatenation, so remoteDirectory must end with a slash, e.g.
                // "/home/ftp/app_update/" plus "a.apk".
                String filepathString = remoteDirectory + mFile.getName();
                // A named file stops the loop after its first match; null downloads every
                // non-directory entry.
                if (remoteFileName != null) {
                    if (mFile.getName().equals(remoteFileName)) {//只下载指定文件
                        downloadSingleFile(filepathString, mFile, localPath, listener);
                        break;
                    }
                } else {
                    //下载目录下所有文件
                    downloadSingleFile(filepathString, mFile, localPath, listener);
                }

            }
        }
        // Reached only when every transfer returns normally; an exception from a transfer skips
        // the disconnect and its event.
        disconnect();
        listener.onDownLoadProgress(FTPContants.STATUS_DISCONNECTED, FTPContants.MSG_DISCONNECTED, 0, null);
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the appended separator stops a sibling like
     * /data/dl2 from matching base /data/dl.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    public void deleteFile(String remotePathFile, final DeleteFileProgressListener mDeleteFileProgressListener) throws Exception {
        try {
            connect();
            mDeleteFileProgressListener.onDeleteProgress(FTPContants.MSG_CONNECT_SUCCESS);
        } catch (IOException e) {
            e.printStackTrace();
            mDeleteFileProgressListener.onDeleteProgress(FTPContants.MSG_CONNECT_FAILED);
            return;
        }

        // Listing first separates a missing file (MSG_FILE_NOT_EXIST) from a delete the server
        // refuses (MSG_DELETE_FAILED).
        FTPFile[] fs = client.listFiles(remotePathFile);
        if (fs.length == 0) {
            mDeleteFileProgressListener.onDeleteProgress(FTPContants.MSG_FILE_NOT_EXIST);
            return;
        }
        if (client.deleteFile(remotePathFile)) {
            mDeleteFileProgressListener.onDeleteProgress(FTPContants.MSG_DELETE_SUCCESS);
        } else {
            mDeleteFileProgressListener.onDeleteProgress(FTPContants.MSG_DELETE_FAILED);
        }
        disconnect();
        mDeleteFileProgressListener.onDeleteProgress(FTPContants.MSG_DISCONNECTED);

    }

    /**
     * Resumes from the local file's current length: e.g. 40000 bytes already on disk sets the
     * restart offset to 40000 and appends the rest, so a partial file is completed rather than
     * rewritten.
     */
    private void downloadSingleFile(String serverPath, FTPFile ftpfile, String localPath, final DownLoadProgressListener listener) throws Exception {
        LogUtils.info(TAG, "---downloadSingleFile---" + "serverPath = " + serverPath + ",ftpfile = " + ftpfile.getName()
                + ",localPath = " + localPath);
        long remoteSize = ftpfile.getSize();
        File downloadfile = new File(localPath);

        long downloadSize = 0;
        if (downloadfile.exists()) {
            downloadSize = downloadfile.length();
        } else {
            downloadfile.createNewFile();
        }
        //true表示不覆盖
        OutputStream out = new FileOutputStream(downloadfile, true);
        // The restart offset applies to the next retrieve only, so it must be set right before
        // retrieveFileStream.
        client.setRestartOffset(downloadSize);
        InputStream in = client.retrieveFileStream(serverPath);
        // A null stream means the server refused the transfer; the local file keeps its earlier
        // content.
        if (in == null) {
            out.close();
            listener.onDownLoadProgress(FTPContants.STATUS_DOWNLOAD_FAILED,
                    FTPContants.MSG_DOWNLOAD_FAILED, 0, null);
            return;
        }
        // step is one percent of the remote size, e.g. 1000000 bytes gives 10000, and 250000 bytes
        // read reports 25; only bytes of this transfer count, so a resumed download starts near 0,
        // and files under 100 bytes give step 0 and no progress events.
        long step = remoteSize / 100;
        byte[] bytes = new byte[1024 * 4];
        long process = 0;
        long currentSize = 0;
        int c = 0;
        int progressTemp = -1;

        while ((c = in.read(bytes)) != -1) {
            out.write(bytes, 0, c);
            currentSize += c;
            if (step > 0) {
                process = currentSize / step;
                // Fires only when the integer percentage changes, not for every 4 KiB buffer.
                if (progressTemp != (int) process) {
                    progressTemp = (int) process;
                    listener.onDownLoadProgress(FTPContants.STATUS_DOWNLOADING, FTPContants.MSG_DOWNLOADING, progressTemp, downloadfile);
                }
            }
        }
        out.flush();
        out.close();
        in.close();
        // completePendingCommand reads the final transfer reply; it must follow closing the stream
        // before the client can send another command.
        if (client.completePendingCommand()) {
            listener.onDownLoadProgress(FTPContants.STATUS_DOWNLOAD_SUCCESS, FTPContants.MSG_DOWNLOAD_SUCCESS,
                    0, new File(localPath));
        } else {
            listener.onDownLoadProgress(FTPContants.STATUS_DOWNLOAD_FAILED,
                    FTPContants.MSG_DOWNLOAD_FAILED, 0, null);
        }

    }

    public void close() throws IOException {
        disconnect();
    }

    /**
     * Returns null if connecting fails or the listing is empty, an empty list if no name ends in
     * .apk, and whatever was collected if a later step throws.
     */
    public ArrayList<String> listApkFiles(String remotepath) {
        ArrayList<String> apkFileName = null;
        try {
            connect();
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }
        try {
            client.changeWorkingDirectory(remotepath);
            FTPFile[] fs = client.listFiles(remotepath);
            if (fs.length <= 0) {
                return null;
            }
            apkFileName = new ArrayList<String>();
            for (FTPFile ftpFile : fs) {
                String name = ftpFile.getName();
                // Case-sensitive, so "APP.APK" is not included.
                if (name.endsWith(".apk")) {
                    apkFileName.add(name);
                }
            }
            disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return apkFileName;
    }

    /**
     * Reads FTPContants.updateInfoFileName from remoteDirectory into one string and parses it; the
     * result is null on connect failure, a missing file or invalid JSON.
     */
    public JSONObject checkUpdate(String remoteDirectory, Context context) {
        JSONObject jsonObject = null;
        try {
            connect();
        } catch (IOException e1) {
            e1.printStackTrace();
            LogUtils.info(TAG, "---updatechek---" + e1.getMessage());
            return null;
        }

        try {

            client.changeWorkingDirectory(remoteDirectory);
            String pathString = remoteDirectory + FTPContants.updateInfoFileName;
            InputStream in = client.retrieveFileStream(pathString);
            LogUtils.info(TAG, "---updatechek--pathString-" + pathString + ",ftpClient.getReplyCode() = " + client.getReplyCode());
            // 550 is the FTP reply for an unavailable file, checked in case a stream is still
            // returned.
            if (in != null && client.getReplyCode() != 550) {
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = null;
                StringBuilder sb = new StringBuilder();
                // Line breaks are dropped, which JSON tolerates because they only separate tokens.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                inputStreamReader.close();
                reader.close();
                //必须执行，否则下次无法再次访问
                client.completePendingCommand();
                try {
                    jsonObject = new JSONObject(sb.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.i(TAG, "---updatechek--JSONException-" + e.getMessage() + "******" + sb);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i(TAG, "---updatechek---" + e.getMessage());

        }

        return jsonObject;

    }
}
