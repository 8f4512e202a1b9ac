/*
 * Downloads a file as many fragments in parallel and joins the pieces. doDownload takes the
 * SingleDownloader iterator that subclasses supply through splitToSingleDownloader and submits
 * each downloader to a fixed pool from createExecutorService. It then polls the futures until all
 * finish, aborting on a decrypt failure or on too many failed fragments. The futures list and the
 * pool are shared with doDestroy, which shuts the pool down. The mergeFile overloads join numbered
 * fragment files from the temp directory in index order, and calFileSize estimates the total size
 * from one fragment.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.thread.NamedThreadFactory;
import cn.hutool.core.util.ReUtil;

import com.obdavex.common.exceptions.DecryptFailException;
import com.obdavex.common.exceptions.SubProcessExecutionException;
import com.obdavex.common.exceptions.VideoMergeException;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.DownloadUtil;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.KeyUtil;
import com.obdavex.common.utils.ProcessUtil;
import com.obdavex.downloader.context.DownloadContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FragmentDownloader extends BaseDownloader {
    private static final Logger fragmentLogger = LoggerFactory.getLogger(FragmentDownloader.class);
    // 存储分段文件的下载任务
    protected List<Future<File>> futureList = new ArrayList<>();
    /**
     * Set by doDownload; null until then.
     */
    protected ExecutorService executorService;

    public FragmentDownloader(DownloadContext downloadContext) {
        super(downloadContext);
    }

    @Override
    protected int getTotalFragment(){
        if (downloadContext.getM3u8File() != null) {
            return downloadContext.getM3u8File().getExtInfoList().size();
        }
        return 1;
    }


    /**
     * 创建下载任务的核心线程池
     *
     * @param concurrent 同时下载分片文件的线程个数
     */
    public ExecutorService createExecutorService(int concurrent) {

        // Core and maximum size are both concurrent, and a SynchronousQueue holds no tasks, so a
        // submit made while every thread is busy is rejected. The handler then blocks on put until
        // an idle worker takes the task, which holds doDownload's submit loop to the pool's pace.
        // Threads are named after the download and are daemon threads.
        return new ThreadPoolExecutor(concurrent, concurrent,
                2, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                new NamedThreadFactory(downloadConfig.getDownloadName(), true),
                (task, executor) -> {
                    BlockingQueue<Runnable> queue = executor.getQueue();
                    try {
                        // 被拒绝后阻塞等待放入队列
                        queue.put(task);
                    } catch (InterruptedException e) {
                        // An interrupt during that wait marks the download as stopped and reaches
                        // the caller as a RuntimeException thrown from submit.
                        stopStatus.set(true);
                        throw new RuntimeException(e);
                    }

                });
    }


    @Override
    @SneakyThrows
    protected List<File> doDownload() {
        Iterator<SingleDownloader> iterator = splitToSingleDownloader();
        // A missing concurrency setting means one fragment at a time.
        executorService = createExecutorService(downloadConfig.getDownloadConcurrent() == null ? 1 : downloadConfig.getDownloadConcurrent());
        AtomicBoolean errorFlag = new AtomicBoolean();
        while (iterator.hasNext()) {
            // Checked before every fragment, so a stop request ends submission with an
            // InterruptedException.
            if (stopStatus.get()) {
                throw new InterruptedException();
            }
            SingleDownloader singleDownloader = iterator.next();
            // Once any fragment has failed decryption twice, no further fragments are submitted.
            if (errorFlag.get()) {
                break;
            }
            Future<File> future = executorService.submit(() -> {
                boolean decryptFailRetry = false;

                while (true) {
                    try {
                        File dest = singleDownloader.download();
                        progressBar.incFinishCount();
                        downloadContext.incSuccessCount();
                        return dest;
                    } catch (DecryptFailException decryptFailException) {
                        // The first decrypt failure clears the downloader's headers and retries
                        // once; a second one sets the shared flag and fails the task.
                        if (decryptFailRetry) {
                            errorFlag.set(true);
                            throw decryptFailException;
                        } else {
                            singleDownloader.clearHeader();
                            decryptFailRetry = true;
                        }
                    } catch (Exception e) {
                        // Other errors are logged with the fragment's file name and fail the task
                        // at once, with no retry.
                        logger.warn("file download error:" + singleDownloader.getFilename());
                        throw e;
                    }
                }

            });
            this.futureList.add(future);
        }

        int leaveWhenDownloadFailCount = downloadContext.getLeaveWhenDownloadFailCount();
        // Each failed fragment is counted once, not on every poll.
        Set<Future<File>> countedFailures = new HashSet<>();
        while (true) {
            // 此处必须调用sleep，否则死循环会占用大量资源
            Thread.sleep(100);
            // A shutdown from doDestroy or a stop request ends the wait with an
            // InterruptedException.
            if (executorService.isShutdown() || stopStatus.get()) {
                throw new InterruptedException();
            }
            boolean completedAll = true;
            for (Future<File> future : futureList) {
                // 循环遍历所有的future,判断具体执行结果
                if (!future.isDone()) {
                    completedAll = false;
                    continue;
                }
                try {
                    // 获取分片下载结果
                    future.get();
                } catch (Exception e) {
                    // future.get wraps the task's exception, so its cause is inspected, and a
                    // decrypt failure cancels everything and is rethrown as it is. Other failures
                    // count against leaveWhenDownloadFailCount, each future only once thanks to
                    // countedFailures. With a limit of 3, the third distinct failed fragment
                    // cancels the download and throws; a limit of 0 or 1 aborts on the first
                    // failure.
                    if (e.getCause() instanceof DecryptFailException) {
                        cancel();
                        throw (DecryptFailException) e.getCause();
                    }
                    // 允许下载失败的分片个数
                    if (countedFailures.add(future) && --leaveWhenDownloadFailCount <= 0) {
                        cancel();
                        throw new IOException("下载失败的分片数超过阈值，阈值为[%s]".formatted(downloadContext.getLeaveWhenDownloadFailCount()));
                    }
                }
            }

            // A failure below the limit still ends the download: once all futures are done, the
            // collection loop below rethrows the first failure it meets.
            if (completedAll) {
                break;
            }
        }

        // 如果任务失败了，就取消未完成的任务
        List<File> downloadFiles = new ArrayList<>();
        Exception throwException = null;
        // Results are gathered in submission order, which keeps the fragments in order. After the
        // first failure, the remaining futures are cancelled and that failure is rethrown.
        for (Future<File> future : futureList) {
            try {
                if (throwException != null) {
                    future.cancel(true);
                } else {
                    downloadFiles.add(future.get());
                }
            } catch (Exception e) {
                throwException = e;
            }
        }
        // 合并前判断失败的任务
        if (throwException != null) {
            throw throwException;
        }
        return downloadFiles;
    }


    /**
     * 拆分多个任务下载
     */
    protected abstract Iterator<SingleDownloader> splitToSingleDownloader();



    protected String buildFileName(String baseName, boolean isVideo, int index) {
        return buildFileName(baseName, isVideo, index, null);
    }

    /**
     * Builds the name from the base name, "vid" for video or "aud" for audio, the period id and
     * the index, with "_" as the separator.
     */
    protected String buildFileName(String baseName, boolean isVideo, int index, String periodId) {
        String type = isVideo ? "vid" : "aud";
        return KeyUtil.constructKey("_", baseName, type, periodId, index);
    }

    /**
     * The pattern's first group must capture the index digits; when there is no match the group is
     * null and Integer.parseInt throws NumberFormatException.
     */
    public static int getIndexFromFileName(String name, Pattern pattern) {
        return Integer.parseInt(ReUtil.getGroup1(pattern, name));
    }

    /**
     * Sorting by the parsed index rather than by name keeps "x_10" after "x_9". listFiles returns
     * null when the temp directory is missing or unreadable, and requireNonNull turns that into a
     * NullPointerException. The joined file lands in the temp directory, named from the download
     * name plus "vid" or "aud".
     */
    protected File mergeFile(Pattern matchPattern, boolean isVideo) {
        File workDir = new File(downloadConfig.getTempDir());

        // 过滤出分片文件夹下的所有分片文件
        List<File> matchedFiles = Arrays.stream(Objects.requireNonNull(workDir.listFiles(file -> ReUtil.isMatch(matchPattern, file.getName()))))
                .sorted((o1, o2) -> {
                    String fileName1 = o1.getName();
                    String fileName2 = o2.getName();
                    int i1 = getIndexFromFileName(fileName1, matchPattern);
                    int i2 = getIndexFromFileName(fileName2, matchPattern);
                    return i1 - i2;
                }).collect(Collectors.toList());
        Assert.notNull(matchedFiles, "找不到合并的文件");
        String type = isVideo ? "vid" : "aud";
        // 将过滤出的所有分片文件合并为完整的文件
        File file = new File(KeyUtil.constructKey("_", FileUtil.getAbsolutePath(downloadConfig.getTempDir(), downloadConfig.getDownloadName()), type));
        FileUtil.mergeFiles(file.getAbsolutePath(), matchedFiles);
        return file;
    }

    /**
     * Uses the same filtering and index order as the other overload, but writes into the given
     * destFile.
     */
    protected void mergeFile(Pattern matchPattern, File destFile) {
        File workDir = new File(downloadConfig.getTempDir());

        // 过滤出分片文件夹下的所有分片文件
        List<File> matchedFiles = Arrays.stream(Objects.requireNonNull(workDir.listFiles(file -> ReUtil.isMatch(matchPattern, file.getName()))))
                .sorted((o1, o2) -> {
                    String fileName1 = o1.getName();
                    String fileName2 = o2.getName();
                    int i1 = getIndexFromFileName(fileName1, matchPattern);
                    int i2 = getIndexFromFileName(fileName2, matchPattern);
                    return i1 - i2;
                }).collect(Collectors.toList());
        Assert.notNull(matchedFiles, "找不到合并的文件");

        // 将过滤出的所有分片文件合并为完整的文件
        FileUtil.mergeFiles(destFile.getAbsolutePath(), matchedFiles);
    }


    @Override
    public void avMerge(String videoName, String audioName, String destName) {
        // Any earlier output is deleted first, so the merge command starts with no destination
        // file; a failed merge process is logged and turned into a VideoMergeException.
        FileUtil.deleteFile(destName);
        String[] cmds = ScriptHelper.createMergeAVCmd(videoName, audioName, destName);
        try {
            ProcessUtil.runCmd(cmds);
        } catch (SubProcessExecutionException processExecutionException) {
            logger.error("merge fail", processExecutionException);
            throw new VideoMergeException();
        }
    }

    @Override
    protected void doDestroy(Exception e) {
        super.doDestroy(e);
        // There is no pool when the download failed before doDownload made one.
        if (executorService != null) {
            // shutdownNow interrupts running fragment tasks, and a polling loop in doDownload that
            // is still running sees isShutdown and ends.
            executorService.shutdownNow();
        }
    }

    @SneakyThrows
    protected long getRangeLength(String url) {
        // Requests only a short byte range from offset 0 and returns the content length NetService
        // reports. A failed attempt is retried once after 100 ms, and a second failure propagates
        // through @SneakyThrows.
        RequestParam requestParam = buildPublicRequestParam();
        requestParam.setUrl(url)
                // 使用range请求头
                .addHeader("Range", DownloadUtil.buildRangeStr(0L, 10L));
        long contentLength;
        try {
            contentLength = NetService.getContentLength(requestParam);
        } catch (Exception e) {
            Thread.sleep(100);
            contentLength = NetService.getContentLength(requestParam);
        }
        return contentLength;
    }


    /**
     * 计算范围的分片个数(每片1MB)
     * **/
    protected int calRangeFragmentCount(long range) {
        // Ceiling division by BATCH_SIZE: a range of 2 * BATCH_SIZE gives 2, one byte more gives
        // 3, and 0 gives 0.
        return (int) (range / RangeLengthOffset.BATCH_SIZE) + (range % RangeLengthOffset.BATCH_SIZE > 0 ? 1 : 0);
    }
    /**
     * 根据单个分片的大小估算文件大小
     *
     * **/

    @Override
    public long calFileSize() {
        // Samples the second fragment, or the first when there is only one, and multiplies its
        // size by the fragment count. For example, 100 fragments with a sampled size of 2,000,000
        // bytes give 200,000,000; no fragments give 0.
        int totalWork = getTotalFragment();
        Iterator<SingleDownloader> iterator = splitToSingleDownloader();
        int index = 2;
        SingleDownloader singleDownloader = null;
        while (iterator.hasNext() && index-->0) {
            singleDownloader = iterator.next();
        }
        if (singleDownloader == null) {
            return 0;
        }
        return singleDownloader.getSize() * totalWork;
    }

}
