/*
 * Watches a live stream's frame size by running ffprobe on the selected item's URL, and calls
 * changeConsumer when a keyframe's size differs from the one before it. buildResolutionProbeCmd
 * builds one command string that carries the request headers and user agent. start runs that
 * command, connects a StreamExchange to the process output and registers the width,height listener
 * before output is read, then blocks until ffprobe exits. cancel stops the process and depends on
 * the process and streamExchange fields that start has set.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.stream.StreamExchange;
import com.obdavex.common.stream.observer.NoLimitMatchListener;
import com.obdavex.common.utils.FfprobeUtil;
import com.obdavex.common.utils.MyUrlUtil;
import com.obdavex.common.utils.OSinfo;
import com.obdavex.common.utils.ProcessUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFmpegResolutionChecker {

    private static  final Logger log = LoggerFactory.getLogger(FFmpegResolutionChecker.class);
    private VideoInfo videoInfo;
    protected Process process;
    /**
     * Set in start once the exchange is running, and only used to name the process in cancel's
     * error log, so it stays null if start never reached that point.
     */
    protected Long pid;
    protected StreamExchange streamExchange;

    /**
     * 分辨率改变监听
     */
    protected Consumer<String> changeConsumer;

    public FFmpegResolutionChecker(VideoInfo videoInfo, Consumer<String> changeConsumer) {
        this.videoInfo = videoInfo;
        this.changeConsumer = changeConsumer;
    }

    /**
     * Builds a single command string, not an argument list, so every user value is passed through
     * escapeArg and wrapped in double quotes.
     */
    public String buildResolutionProbeCmd() throws URISyntaxException {
        Map<String, String> headers = videoInfo.getDownloadConfig().getHeaders();
        VideoInfoItem videoInfoItem = videoInfo.getSelectedVideoInfoItem();
        String url = videoInfoItem.getBaseUrl();
        url = MyUrlUtil.processUrlRelativePath(url);

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(FfprobeUtil.getFFprobePath());

        // Only keyframes of the video streams are decoded, and each is printed as a bare CSV line
        // such as 1920,1080, which is the form whPattern reads.
        stringBuilder.append(" -v error -show_entries frame=width,height -select_streams v -skip_frame nokey -of csv=p=0 ");

        // Headers are added only for URLs starting with http and only when the map has entries;
        // blank values are skipped, and User-Agent goes to -user_agent rather than into the header
        // list.
        if (url.startsWith("http") && !headers.isEmpty()) {

            // Each header becomes its own quoted "Key: Value" word, and the joiner puts a shell
            // ANSI-C quoted CRLF between them, so a POSIX shell joins the words into one argument
            // with CRLF-separated lines.
            StringJoiner stringJoiner = new StringJoiner("$'\\r\\n'");
            headers.forEach((k, v) -> {
                if (StrUtil.isBlank(v)) {
                    return;
                }
                if (k.equals("User-Agent")) {
                    stringBuilder.append("-user_agent \"%s\" ".formatted(escapeArg(v)));
                    return;
                }
                stringJoiner.add(String.format("\"%s: %s\"", escapeArg(k), escapeArg(v)));
            });
            String headersStr = stringJoiner.toString();
            // If every non-blank header was User-Agent, the joiner is empty and -headers is left
            // out.
            if (StrUtil.isNotBlank(headersStr)) {
                stringBuilder.append(String.format(" -headers %s", headersStr)); //  -headers $'Connection: keep-alive\r\n' -user_agent "Mozilla/5.0"
            }
        }
        stringBuilder.append(" ").append("\"%s\"".formatted(escapeArg(url)));

        return stringBuilder.toString();
    }

    /**
     * On Windows only double quotes are escaped; elsewhere backslash, double quote, dollar and
     * backtick are escaped, which are the characters a POSIX shell still reads inside double
     * quotes. Backslash is replaced first so the backslashes added for the other characters are
     * not doubled.
     */
    private static String escapeArg(String s) {
        if (OSinfo.isWindows()) {
            return s.replace("\"", "\\\"");
        }
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    public void start() throws Exception {
        String cmd = buildResolutionProbeCmd();
        process = ProcessUtil.execWithSync(cmd);
        streamExchange = new StreamExchange(process, videoInfo.getDownloadConfig().getDownloadName());
        // The listener is registered before streamExchange.start so the first lines of output are
        // not missed.
        addProcessListener();
        try {
            streamExchange.start();
            this.pid = process.pid();
            // Blocks until ffprobe ends or cancel stops it; the finally block closes the exchange
            // in both cases and also when waiting is interrupted.
            process.waitFor();
        } finally {
            streamExchange.close();
        }
    }

    /**
     * Captures width and height from a line such as 1280,720 as groups 1 and 2.
     */
    Pattern whPattern = Pattern.compile("(\\d+),(\\d+)");

    protected void addProcessListener() {
        streamExchange.getExchangeObserver().register(new NoLimitMatchListener(new Consumer<String>() {

            String curWidth = null;

            String curHeight = null;

            @Override
            public void accept(String s) {
                // Only the first line of the chunk is read; if that line has no match, both width
                // and height are null.
                String[] lines = s.split("\n");
                String firstLine = lines[0];
                String width = ReUtil.getGroup1(whPattern, firstLine);
                String height = ReUtil.get(whPattern, firstLine, 2);

                boolean resolutionHasChange = false;

                // Nothing is reported for the first frame, because curWidth and curHeight start as
                // null. For 1920,1080 followed by 1280,720 the width differs, so the whole chunk
                // is reported. A later line with no match also counts as a change.
                if (curWidth != null && !ObjectUtil.equals(curWidth,width)){
                    resolutionHasChange = true;
                }else if (curHeight != null && !ObjectUtil.equals(curHeight,height)){
                    resolutionHasChange = true;
                }
                // The new size is kept, so only a change from it is reported again.
                curWidth = width;
                curHeight = height;
                if (resolutionHasChange){
                    log.error("直播分辨率改变，准备重新开始解析直播！--》" + s);
                    changeConsumer.accept(s);
                }
                log.debug("分辨率：" + s);
            }
        }, whPattern));
    }

    /**
     * Needs start to have set process and streamExchange. Sends q to the process, waits up to 5
     * seconds for it to exit on Windows only, then destroys its direct children and then the
     * process itself.
     */
    public void cancel() {

        final String filename = videoInfo.getDownloadConfig().getDownloadName();

        try {
            streamExchange.write("q");
        } catch (IOException e) {
            log.error("[{}][{}]子进程关闭失败", filename, "send q", e);
        }

        boolean interrupted = false;
        if (OSinfo.isWindows()) {
            try {
                process.waitFor(5, TimeUnit.SECONDS);
                log.info("进程正常结束");
            } catch (InterruptedException e) {
                // The processes are still stopped below; the interrupt is given back at the end.
                interrupted = true;
            }
        }

        // The children are listed while the parent is still running, before it is destroyed.
        List<ProcessHandle> children = process.children().toList();
        for (ProcessHandle processHandle : children) {
            try {
                processHandle.destroy();
            } catch (Exception e) {
                log.error("[{}][{}]子进程关闭失败", filename, processHandle.pid(), e);
            }
        }

        try {
            process.destroy();
            // Waits without a timeout for the destroyed process to exit before isAlive is checked.
            process.waitFor();
            if (!process.isAlive()) {
                log.debug("cmd 进程关闭成功！");
            } else {
                log.debug("cmd 进程关闭失败！");
            }
        } catch (Exception e) {
            log.error("[{}][{}]父进程关闭失败", filename, pid, e);
        }

        try {
            // Any error from closing is ignored, so the interrupt flag is still restored below.
            streamExchange.close();
        } catch (Exception ignore) {
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
