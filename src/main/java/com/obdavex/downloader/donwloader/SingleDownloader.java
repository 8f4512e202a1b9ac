/*
 * Downloads one resource, such as a segment or an image, into tempDir. While writing it uses a
 * name with the ING suffix, and it renames the file to the FINISH suffix once done. download()
 * returns an existing finished file, deletes a stale partial file, and streams the HTTP body
 * through decoding, rate limiting and progress reporting. For video items it then flags segments
 * that are really images. Next it optionally AES-128 decrypts the file, prepends an xmap header,
 * and renames the result. DownloadContext can be shared between downloaders, and the image-segment
 * verdict it holds is read and set under a lock on that context.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.io.IoUtil;
import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.symmetric.AES;

import com.obdavex.common.enums.FileExtEnum;
import com.obdavex.common.enums.FileStatusEndEnum;
import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.exceptions.DecryptFailException;
import com.obdavex.common.model.M3u8XKey;
import com.obdavex.common.model.M3u8XMap;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.FfmpegUtil;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.KeyUtil;
import com.obdavex.common.utils.OSinfo;
import com.obdavex.common.utils.ProcessUtil;
import com.obdavex.downloader.context.DownloadContext;
import com.obdavex.downloader.progress.ProgressBar;
import com.google.common.util.concurrent.RateLimiter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream;
import org.brotli.dec.BrotliInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleDownloader {
   static Logger log = LoggerFactory.getLogger(SingleDownloader.class);
   /**
    * Counts bytes received since the last progress tick. It is reset at the start of each download
    * and, for live items, after every tick.
    */
   protected int downloadedFileSize;
   private final String tempDir;
   private final String fileName;
   private final RequestParam requestParam;
   private final RateLimiter rateLimiter;
   private final M3u8XKey m3u8XKey;
   private final M3u8XMap m3u8XMap;
   private final ProgressBar progressBar;
   private final VideoInfoItem videoInfoItem;
   private final DownloadContext downloadContext;
   static Semaphore downloadPermits = new Semaphore(3);

   /**
    * Builds a downloader without rate limiting, decryption or header merging. A null rateLimiter,
    * m3u8XKey or m3u8XMap turns off that step.
    */
   public SingleDownloader(String tempDir, String filename, RequestParam requestParam, ProgressBar progressBar, VideoInfoItem videoInfoItem, DownloadContext downloadContext) {
      this(tempDir, filename, requestParam, null, null, null, progressBar, videoInfoItem, downloadContext);
   }

   public SingleDownloader(String tempDir, String filename, RequestParam requestParam, RateLimiter rateLimiter, ProgressBar progressBar, VideoInfoItem videoInfoItem, DownloadContext downloadContext) {
      this(tempDir, filename, requestParam, rateLimiter, null, null, progressBar, videoInfoItem, downloadContext);
   }

   public SingleDownloader(String tempDir, String filename, RequestParam requestParam, RateLimiter rateLimiter, M3u8XKey m3u8XKey, M3u8XMap m3u8XMap, ProgressBar progressBar, VideoInfoItem videoInfoItem, DownloadContext downloadContext) {
      this.tempDir = tempDir;
      this.fileName = filename;
      this.requestParam = requestParam;
      this.rateLimiter = rateLimiter;
      this.m3u8XKey = m3u8XKey;
      this.m3u8XMap = m3u8XMap;
      this.progressBar = progressBar;
      this.videoInfoItem = videoInfoItem;
      this.downloadContext = downloadContext;
   }

   public void checkCanDownload() {
      // Opens a connection and discards it, so whatever NetService.connect throws reaches the
      // caller.
      NetService.connect(requestParam);
   }

   public void clearHeader() {
      // Changes the RequestParam object this downloader holds, which is the same object
      // getRequestParam returns.
      this.requestParam.clearHeaders();
   }

   protected File download() {
      try {
         String downloadedFileName = buildDownloadedFileName(fileName);
         File fileFinished = new File(FileUtil.getAbsolutePath(tempDir, downloadedFileName));
         // A finished file from an earlier run is returned with no network request, so repeated
         // calls for the same name download only once.
         if (fileFinished.exists()) {
            log.debug("file[{}] have been downloaded", downloadedFileName);
            return fileFinished;
         }
         String downloadingFileName = buildDownloadingFileName(fileName);
         // A leftover ING file is a partial earlier attempt. It is deleted, and the download
         // restarts from the first byte.
         if (FileUtil.checkPathExist(tempDir, downloadingFileName)) {
            log.debug("file[{}] is  downloading, need to delete", downloadingFileName);
            FileUtil.deleteFile(tempDir, downloadingFileName);

         }

         // Declared outside the try so that the finally block can close it.
         InputStream input = null;
         String downloadingFileAbsPath = FileUtil.getAbsolutePath(tempDir, buildDownloadingFileName(fileName));
         File fileDownloading = new File(downloadingFileAbsPath);

         BufferedOutputStream saveWriter;
         try {
            // The output file is created before the connection is made. A failure here, such as a
            // missing tempDir, is logged and rethrown.
            saveWriter = new BufferedOutputStream(new FileOutputStream(fileDownloading));
         } catch (FileNotFoundException e) {
            log.error("file[{}] not found", fileName);
            throw e;
         }

         try {
            HttpURLConnection conn = NetService.connect(requestParam);
            // The body is decoded to match the Content-Encoding, and an unknown encoding is saved
            // undecoded.
            String contentEncoding = conn.getContentEncoding();
            if (contentEncoding == null) {
               //图片的content-encoding没设置，可以直接用
               input = conn.getInputStream();
            } else if (contentEncoding.equals("zstd")) {
               input = new ZstdCompressorInputStream(conn.getInputStream());
            } else if (contentEncoding.equals("gzip")) {
               input = new GZIPInputStream(conn.getInputStream());
            } else if (contentEncoding.equals("br")) {
               input = new BrotliInputStream(conn.getInputStream());
            } else {
               input = conn.getInputStream();
            }

            // Reads in 10240-byte chunks. Each chunk is throttled, then written, then counted.
            byte[] buff = new byte[10240];
            int n = input.read(buff);

            downloadedFileSize = 0;
            while (n > -1) {
               // Sleeping for zero milliseconds still throws InterruptedException when the thread
               // has been interrupted, which lets the loop be cancelled between chunks.
               Thread.sleep(0L);
               // Blocks until the limiter grants n permits, so with a limiter the rate is capped
               // at its permits per second in bytes.
               limitRate(n);
               saveWriter.write(buff, 0, n);
               downloadedFileSize += n;
               appendDownloadSize(n);
               // A live item has no fixed length, so progress ticks by volume. With 10240-byte
               // chunks, 102 chunks make 1,044,480 bytes and no tick, while 103 chunks make
               // 1,054,720 bytes, which passes 1,048,576 and counts one finished unit.
               if (videoInfoItem != null && videoInfoItem.isLive() && downloadedFileSize > 1048576) {
                  progressBar.incFinishCount();
                  downloadedFileSize = 0;
               }
               n = input.read(buff);
            }
            // Flushed so the checks below read the whole file, and a mark they write is not
            // overwritten by buffered bytes when the stream closes.
            saveWriter.flush();

            //流式视频要对每一个ts进行判断
            if (videoInfoItem != null && FileTypeEnum.video.equals(videoInfoItem.getFileTypeEnum())) {
               VideoInfo videoInfo = null;
               if (downloadContext != null) {
                  videoInfo = downloadContext.getVideoInfo();
               }
               String mimeType = NetService.getContentType(conn);
               // A Content-Type naming an image marks the file invalid, whatever the host.
               if (mimeType != null && mimeType.contains("image")) {
                  //下的是图片
                  markInvalid(fileDownloading);
               } else if (videoInfo != null && VideoHostEnum.video.name().equals(videoInfo.getVideoHostEnum())) {
                  // getImageTs holds the shared verdict: 0 means not yet probed, 1 means real
                  // video segments, and 2 means image segments. With 2 known, the file is marked
                  // without probing.
                  if(downloadContext.getImageTs()==2) {
                     markInvalid(fileDownloading);
                  }else if (downloadContext.getImageTs()==0) {
                     //有的ts后缀伪装为ts，但实际格式是图片，所以ts字段失效了
                     //进行解码，判断packet格式，需要保存ts局部变量定义在DownloadContext.
                     //需要对DownloadContext加锁
                     try {
                        // Locking the shared context lets only one downloader probe at a time. The
                        // re-check inside means threads that waited reuse the stored verdict
                        // instead of probing again.
                        synchronized (downloadContext) {
                           //两个TSDownloader请求竞争锁的情景，double check
                           if (downloadContext.getImageTs() == 0) {
                              // The probe reads the file from disk, which is why the writer was
                              // flushed first.
                              var mediaMeta = FfmpegUtil.extractMediaMeta(fileDownloading.getAbsolutePath());
                              FileExtEnum packageFormat = FileExtEnum.getMatchExt(mediaMeta.getFirstVideoStream().getPackageFormat());
                              if (packageFormat != null && packageFormat.getFileTypeEnum().equals(FileTypeEnum.image)) {
                                 //所有ts都为无效的，重置文件内容
                                 downloadContext.setImageTs(2);
                                 markInvalid(fileDownloading);
                              } else {
                                 // A non-image result is stored as 1, so later segments skip the
                                 // probe. If the probe throws, the warning below is logged, the
                                 // verdict stays 0, and the next segment probes again.
                                 downloadContext.setImageTs(1);
                              }
                           } else if (downloadContext.getImageTs() == 2) {
                              markInvalid(fileDownloading);
                           }
                        }
                     } catch (Exception e) {
                        log.warn("判断ts类型失败");
                     }
                  }
               }
            }
         } catch (Exception e) {
            // The error is logged and rethrown. The finally block closes both streams, and the
            // partial ING file is deleted by the next call.
            log.error("file[{}] download error, message[{}]", fileName, e.getMessage());
            throw e;
         } finally {
            if (input != null) {
               input.close();
            }
            saveWriter.close();
         }
         if (m3u8XKey != null) {
            //把ts文件按aes128解密
            fileDownloading = decrypt(fileDownloading);
         }
         // Runs after decryption, so the header is prepended to the plaintext.
         mergeXmapHeader(fileDownloading);
         return renameToFinished(fileDownloading);
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   public long getSize() {
      // Asks NetService for the Content-Length through the same RequestParam.
      return NetService.getContentLength(requestParam);
   }

   protected void limitRate(int downloadSize) {
      if (rateLimiter == null) {
         return;
      }

      rateLimiter.acquire(downloadSize);
   }

   protected void appendDownloadSize(int downloadSize) {
      this.progressBar.appendDownloadSize(downloadSize);
   }

   /**
    * Renames within tempDir to the FINISH name. It throws if the source is gone, and it refuses to
    * replace a finished file that already exists.
    */
   private File renameToFinished(File fileDownloading) {
      try {
         String downloadedFilePath = FileUtil.getAbsolutePath(this.tempDir, buildDownloadedFileName(this.fileName));
         if (!fileDownloading.exists()) {
            throw new FileNotFoundException("路径有问题，找不到下载的文件");
         }

         File fileFinish = new File(downloadedFilePath);
         if (fileFinish.exists()) {
            throw new IOException(String.format("downloaded file[%s] haven exist!", downloadedFilePath));
         }

         return cn.hutool.core.io.FileUtil.rename(fileDownloading, fileFinish.getName(), true);
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * Overwrites the first four bytes with 0xFF in place and keeps the rest of the file. A file
    * shorter than four bytes grows to four.
    */
   private void markInvalid(File file) throws IOException {
      byte[] content = new byte[4];
      Arrays.fill(content, (byte)-1);

      try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
         raf.seek(0L);
         raf.write(content);
      }
   }

   /**
    * Supports only the method string "AES-128", compared exactly. It decrypts with CBC, PKCS5
    * padding and the key and IV from m3u8XKey. Any other method, such as "SAMPLE-AES", throws
    * DecryptFailException.
    */
   private File decrypt(File fileDownloadPart) {
      if (m3u8XKey == null) {
         return fileDownloadPart;
      }
      byte[] key = m3u8XKey.getKeyByte();
      byte[] iv = m3u8XKey.getIvByte();
      // The whole file is held in memory for decryption.
      byte[] content = readFileBytes(fileDownloadPart);
      byte[] decrypted = null;
      if (m3u8XKey.getMethod().equals("AES-128")) {
         // param:加密模式、填充、key、偏移量
         AES aes = new AES(Mode.CBC, Padding.PKCS5Padding, key, iv);
         try {
            decrypted = aes.decrypt(content);
            if (decrypted == null) {
               throw new DecryptFailException("not has content");
            }
            File decryptFile = new File(fileDownloadPart.getAbsolutePath() + "_dec");
            // Writes the plaintext to <path>_dec and closes the stream, since the true argument
            // asks for that.
            IoUtil.write(new FileOutputStream(decryptFile), true, decrypted);
            return decryptFile;
         } catch (Exception e) {
            // Any failure is rethrown as DecryptFailException with only the original message.
            throw new DecryptFailException(e.getMessage());
         }
      } else {
         throw new DecryptFailException("not found algo:" + m3u8XKey.getMethod());
      }
   }

   private byte[] readFileBytes(File file) {
      try (InputStream input = new FileInputStream(file)) {
         // The array is sized by available(), which for a local file is the number of bytes not
         // yet read.
         byte[] bytes = new byte[input.available()];
         input.read(bytes);
         return bytes;
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * Writes the xmap file followed by the segment into a temporary file, then moves that file over
    * the segment. The segment keeps its path but now starts with the header.
    */
   private void mergeXmapHeader(File decryptFile) {
      if (m3u8XMap == null) {
         return;
      }
      File xmapFile = m3u8XMap.getXmapFile();
      String outputFileName = KeyUtil.constructKey("_", FileUtil.getAbsolutePath(this.tempDir, this.fileName), "xmap", m3u8XMap.getIndex());
      File output = new File(outputFileName);
      FileUtil.mergeFiles(output, Arrays.asList(xmapFile, decryptFile));
      cn.hutool.core.io.FileUtil.move(output, decryptFile, true);
   }

   private File decryptSerially(File decryptMp4) throws InterruptedException {
      try {
         downloadPermits.acquire();
         return decryptToTs(decryptMp4);
      } finally {
         downloadPermits.release();
      }
   }

   private File decryptToTs(File decryptMp4) {
      String name = decryptMp4.getName();
      int dotIndex = name.lastIndexOf(".");
      String outFileAbsPath = decryptMp4.getParent() + File.separator + name.substring(0, dotIndex) + "_dec" + ".ts";
      String cmd = null;
      String workDir = null;
      if (OSinfo.isWindows()) {
         workDir = "decrypt";
         cmd = ".\\node ts_decrypt.js " + decryptMp4.getAbsolutePath() + " " + outFileAbsPath;
      } else {
         workDir = "/Applications/kedou.app/Contents/app/decrypt";
         cmd = workDir + "/node ts_decrypt.js " + decryptMp4.getAbsolutePath() + " " + outFileAbsPath;
      }
      String successFlag = "succeeded";
      File outputFile = new File(outFileAbsPath);
      File execResult = (File) ProcessUtil.asyncExec(cmd, decryptMp4.getName(), new File(workDir), successFlag, null, 5, outputFile).get(5000L);
      return new File(outFileAbsPath);
   }


   public static String buildDownloadingFileName(String srcName) {
      // Appends the ING suffix after a dot, so the same srcName always maps to the same
      // in-progress file.
      return srcName + "." + FileStatusEndEnum.ING.getFileSuffix();
   }

   public static String buildDownloadedFileName(String srcName) {
      // Builds the finished-file name. Its presence is what makes download() skip the network.
      return srcName + "." + FileStatusEndEnum.FINISH.getFileSuffix();
   }

   public String getFilename() {
      return this.fileName;
   }

   public RequestParam getRequestParam() {
      return this.requestParam;
   }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The erased cast throws the original exception object unchanged, and the return type lets
      // callers write "throw sneakyThrow(e)".
      throw (T) thrown;
   }

}
