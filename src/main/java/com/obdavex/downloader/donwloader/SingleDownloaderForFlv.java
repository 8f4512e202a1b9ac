/*
 * Records an FLV stream to files in the temp directory, reconnecting after each segment and
 * writing every connection to a new file named with its start time in milliseconds. download()
 * copies the stream in 10 KB chunks, reports each chunk to the progress bar and calls the
 * limitRate hook before each write. stop() may be called from another thread; it clears the
 * running flag that the copy loop checks after every chunk.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.downloader.progress.ProgressBar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 循环下载flv流，每次连接写入一个带时间戳的新文件，可按分段时长切分
 */
public class SingleDownloaderForFlv {

    static Logger logger = LoggerFactory.getLogger(SingleDownloaderForFlv.class);

    private final String tempDir;
    private final String filename;
    private final RequestParam requestParam;
    private final ProgressBar progressBar;
    private final VideoInfoItem videoInfoItem;
    /**
     * Starts true and stays true until stop(); checked after every chunk and before every
     * reconnect.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Counts bytes since the current file began or since the last finish-count increment.
     */
    protected int downloadedFileSize;


    public SingleDownloaderForFlv(String tempDir, String filename, RequestParam requestParam, ProgressBar progressBar, VideoInfoItem videoInfoItem) {
        this.tempDir = tempDir;
        this.filename = filename;
        this.requestParam = requestParam;
        this.progressBar = progressBar;
        this.videoInfoItem = videoInfoItem;
    }

    /**
     * Opens a connection only so that a failure surfaces as an exception; the connection is not
     * read.
     */
    public void checkCanDownload() throws Exception {
        NetService.connect(requestParam);
    }

    /**
     * 清空请求头
     */
    public void clearHeader(){
        requestParam.clearHeaders();
    }

    // Override if needed
    protected void download() throws Exception {

        while (running.get()) {
            HttpURLConnection conn = NetService.connect(requestParam);
            InputStream inn = conn.getInputStream();
            // The millisecond timestamp keeps segment names apart; the delete below covers a name
            // that already exists.
            String downloadedFile = filename +"_"+ System.currentTimeMillis()+".flv";
            File file = new File(FileUtil.getAbsolutePath(tempDir,downloadedFile));
            if (file.exists()) {
                file.delete();
            }

            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(file));
            } catch (FileNotFoundException e) {
                logger.error("file[{}] not found", filename);
                // The finally block below has not been entered yet, so the input stream must be
                // closed here before rethrowing.
                inn.close();
                throw e;
            }
            try {
                LocalDateTime endTime = null;
                // A null segment length means no deadline, and one file is written until the
                // stream ends.
                if(videoInfoItem.getSegmentSecond()!=null){
                    endTime = LocalDateTime.now().plus(videoInfoItem.getSegmentSecond(), ChronoUnit.SECONDS);
                }
                byte[] buffer = new byte[1024 * 10];
                int lenRead = inn.read(buffer);
                downloadedFileSize = 0;
                while (lenRead > -1) {
                    Thread.sleep(0);
                    limitRate(lenRead);
                    bos.write(buffer, 0, lenRead);
                    downloadedFileSize += lenRead;
                    // 计算已经下载的内容大小
                    appendDownloadSize(lenRead);

                    // 直播时每下载1MB增加一次完成片数
                    if (videoInfoItem.isLive() && downloadedFileSize > 1024 * 1024) {
                        progressBar.incFinishCount();
                        downloadedFileSize = 0;
                    }

                    if (!running.get()) {
                        // The exception has a null message, so the catch below logs and rethrows
                        // it, while finally still closes both streams.
                        throw new InterruptedException();
                    }

                    // The check runs only after a write, so a segment can run one chunk past its
                    // deadline. Breaking leaves lenRead at zero or more, so the outer loop
                    // reconnects and starts a new file.
                    if(endTime!=null && LocalDateTime.now().isAfter(endTime)){
                        break;
                    }
                    lenRead = inn.read(buffer);
                }

                // Only a real end of stream ends the whole recording.
                if(lenRead==-1){
                    break;
                }

            } catch (Exception e) {
                // A read timeout ends the recording quietly, and finally still closes the streams.
                if(e.getMessage() != null && e.getMessage().contains("Read timed out")){
                    // 跳出死循环
                    break;
                }
                logger.error("file[{}] download error, message[{}]", filename, e.getMessage());
                throw e;
            } finally {
                if (inn != null) {
                    inn.close();
                }
                bos.close();
            }
        }
    }

    public long getSize() throws Exception {
        return NetService.getContentLength(requestParam);
    }

    /**
     * Does nothing here; it receives each chunk's size before the chunk is written.
     */
    protected void limitRate(int downloadSize) {
    }


    protected void appendDownloadSize(int downloadSize) {
        progressBar.appendDownloadSize(downloadSize);
    }


    public String getFilename() {
        return filename;
    }

    public RequestParam getRequestParam() {
        return requestParam;
    }

    public void stop() {
        running.set(false);
    }
}
