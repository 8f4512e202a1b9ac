/*
 * Base for downloaders that run an external program. doDownload clears the destination and starts
 * the process, either from the argument list or, when that list is null, from the command string.
 * It then attaches a StreamExchange to the process output, lets the subclass register its progress
 * listeners, and blocks until the process ends. process, pid and streamExchange are set there and
 * are used later by cancel. So cancel relies on doDownload having started the process first.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.stream.StreamExchange;
import com.obdavex.common.utils.ProcessUtil;
import com.obdavex.downloader.context.DownloadContext;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

/**
 * 外部下载器基类，统一处理进程拉起、输出监听和取消动作。
 */
public abstract  class OutterDownloader extends BaseDownloader {
    protected Process process;
    protected Long pid;
    protected File destFile;
    protected StreamExchange streamExchange;
    protected int totalLength;

    AtomicInteger counter = new AtomicInteger(0);

    public OutterDownloader(DownloadContext downloadContext) {
        super(downloadContext);
    }

    @Override
    public long calFileSize() {
        // The size is unknown before the external tool runs, so it reports 0.
        return 0;
    }

    @Override
    @SneakyThrows
    protected List<File> doDownload() {
        totalLength = 1;
        // An old destination file is deleted first, so a leftover from an earlier run is not taken
        // as output.
        destFile = new File(videoInfo.getDestFullFileName());
        if (destFile.exists()) {
            destFile.delete();
        }
        List<String> argList = buildDownloadArgList();
        if (argList != null) {
            logger.info("[{}] 执行外部下载命令: {}", downloadConfig.getDownloadName(), ProcessUtil.formatArgsForLog(argList));
            process = ProcessUtil.execDirect(argList);
        } else {
            String finalCmd = buildDownloadCmd();
            process = ProcessUtil.execWithSync(finalCmd);
        }
        streamExchange = new StreamExchange(process, downloadConfig.getDownloadName());
        // Listeners are added after the exchange is created and before start() begins reading
        // output.
        addProcessListener();
        try {
            streamExchange.start();
            // The pid is kept only for the error log in cancel.
            pid = process.pid();
            process.waitFor();
        } finally {
            // The exchange is closed even when waiting is interrupted.
            streamExchange.close();
        }
        //如果结束进程异常
        if (process.exitValue() > 0) {
            //如果是直播，返回空列表
            if (videoInfoItem.isLive()) {
                // A live stream ending with an error still counts as done, with no files. Any
                // other error exit is rethrown as InterruptedException through @SneakyThrows.
                return Collections.emptyList();
            } else {
                throw new InterruptedException();
            }
        }
        return Arrays.asList(destFile);
    }

    @Override
    protected File doAfter(List<File> fileList) {
        return new File(videoInfo.getDestFullFileName());
    }

    /**
     * 构造直接参数列表；返回 null 时改用 {@link #buildDownloadCmd()}。
     */
    protected List<String> buildDownloadArgList() {
        // Returning null makes doDownload fall back to buildDownloadCmd and execWithSync.
        return null;
    }

    /**
     * 构建下载命令
     */
    protected abstract String buildDownloadCmd();

    /**
     * 添加日志等监听器，解析进度
     */
    protected abstract void addProcessListener();


    @Override
    public void cancel() {
        String downloadName = downloadConfig.getDownloadName();
        try {
            // First asks the tool to quit by writing "q" to its input. A failure is logged and the
            // forced shutdown continues.
            streamExchange.write("q");
        } catch (IOException e) {
            logger.error("[{}][{}]子进程关闭失败", downloadName, "send q", e);
        }
        // Children are collected and destroyed before the parent, while they are still listed as
        // its children.
        List<ProcessHandle> children = process.children().toList();
        for (ProcessHandle child : children) {

            try {
                child.destroy();
            } catch (Exception e) {
                logger.error("[{}][{}]子进程关闭失败", downloadName, child.pid(), e);

            }
        }
        try {
            process.destroy();
            if (!process.isAlive()) {
                logger.debug("cmd 进程关闭成功！");
            } else {
                logger.debug("cmd 进程关闭失败！");

            }
        } catch (Exception e) {
            logger.error("[{}][{}]父进程关闭失败", downloadName, pid, e);

        }

        try {
            // Close failures are ignored so that super.cancel always runs.
            streamExchange.close();
        } catch (Exception e) {}

        super.cancel();
    }
}
