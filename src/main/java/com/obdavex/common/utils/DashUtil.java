/*
 * Parses an MPD document with the JDK DOM parser into Mpd, MpdPeriod, MPDAdaptationSet and
 * MpdRepresentation objects. parseDashFile walks the periods and takes each length from its own
 * duration or from the next period's start. parseAdaptationSet builds representations that inherit
 * height, BaseURL and segment description, and parseTemplate expands the timeline entries. The
 * children and first helpers match only direct children by local name, so namespace prefixes don't
 * matter but deeper descendants are never found.
 */
package com.obdavex.common.utils;

import cn.hutool.core.util.StrUtil;
import com.obdavex.common.model.MPDAdaptationSet;
import com.obdavex.common.model.Mpd;
import com.obdavex.common.model.MpdPeriod;
import com.obdavex.common.model.MpdRepresentation;
import com.obdavex.common.model.MpdSegmentBase;
import com.obdavex.common.model.MpdSegmentList;
import com.obdavex.common.model.MpdSegmentTemplate;
import com.obdavex.common.model.MpdSegmentTimeline;
import com.obdavex.common.model.MpdSegmentTimelineS;
import lombok.SneakyThrows;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads DASH manifests.
 */
public class DashUtil {
    /**
     * Identifiers that may appear in template media and initialization strings; this class
     * performs no substitution.
     */
    public static final String NUMBER = "$Number$";
    public static final String TIME = "$Time$";
    public static final String BANDWIDTH = "$Bandwidth$";
    public static final String REPRESENTATION_ID = "$RepresentationID$";
    /**
     * Regex text that matches an MPD start tag followed by whitespace or a closing bracket.
     */
    public static final String mpdContentPattern = "<MPD[\\s>]";
    /**
     * Groups 1 to 4 capture days, hours, minutes and seconds; years and months are matched but
     * ignored.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile(
            "P(?:[\\d.]+Y)?(?:[\\d.]+M)?(?:([\\d.]+)D)?(?:T(?:([\\d.]+)H)?(?:([\\d.]+)M)?(?:([\\d.]+)S)?)?");

    public static boolean isDashUrl(String url) {
        // A plain substring test, so .mpd anywhere in the text counts, including inside a query.
        return url != null && url.contains(".mpd");
    }

    /**
     * Reads the periods, adaptation sets and representations of a manifest. Each representation
     * gets the segment description in force for it (its own, else its adaptation set's), the BaseURLs
     * of its parents joined to its own, and its period's length in seconds. A representation with
     * neither a template nor a list is one file by BaseURL (a segment base).
     */
    @SneakyThrows
    public static Mpd parseDashFile(String content) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With namespace awareness, getLocalName returns the bare name that children compares
        // with; without it, getLocalName returns null and no element would match.
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Mpd mpd = new Mpd();
        // The whole presentation's length in seconds (0 when the attribute is absent), used as the
        // end of the last period.
        double mpdDuration = parseDuration(root.getAttribute("mediaPresentationDuration"));
        List<Element> periods = children(root, "Period");
        for (int i = 0; i < periods.size(); i++) {
            Element periodElement = periods.get(i);
            MpdPeriod period = new MpdPeriod();
            // A period without an id gets its index, so the first one becomes "0".
            period.setId(StrUtil.emptyToDefault(periodElement.getAttribute("id"), String.valueOf(i)));
            double start = parseDuration(periodElement.getAttribute("start"));
            // A period ends where the next one starts, and the last one ends at the presentation
            // length. For example, starts 0 and 30 with a total of 90 give lengths 30 and 60.
            double end = i + 1 < periods.size() ? parseDuration(periods.get(i + 1).getAttribute("start")) : mpdDuration;
            period.setDuration(periodElement.hasAttribute("duration")
                    ? parseDuration(periodElement.getAttribute("duration")) : end - start);
            // BaseURLs chain from root to period to set to representation, and each relative one
            // is appended to its parent's.
            String periodBaseUrl = joinBaseUrl(joinBaseUrl("", root), periodElement);
            MPDAdaptationSet audioSet = null;
            for (Element setElement : children(periodElement, "AdaptationSet")) {
                MPDAdaptationSet adaptationSet = parseAdaptationSet(setElement, periodBaseUrl, period.getDuration());
                period.getAdaptationSetList().add(adaptationSet);
                // Only the first audio set is kept to pair with the video.
                if (adaptationSet.isAudio() && audioSet == null) {
                    audioSet = adaptationSet;
                }
            }
            MPDAdaptationSet defaultSet = period.getDefaultMPDAdaptationSet();
            // When a period has only audio, the default set is that audio set, and it is not
            // paired with itself.
            if (defaultSet != audioSet) {
                defaultSet.setAudioMPDAdaptationSet(audioSet);
            }
            mpd.getMpdPeriodList().add(period);
        }
        return mpd;
    }

    private static MPDAdaptationSet parseAdaptationSet(Element setElement, String parentBaseUrl, double duration) {
        MPDAdaptationSet adaptationSet = new MPDAdaptationSet();
        String setBaseUrl = joinBaseUrl(parentBaseUrl, setElement);
        List<Element> representations = children(setElement, "Representation");
        // Joins the set's contentType, the set's mimeType and the first representation's mimeType,
        // then tests only the start. An empty contentType with mimeType audio/mp4 therefore counts
        // as audio, but contentType video never does.
        String type = setElement.getAttribute("contentType") + setElement.getAttribute("mimeType")
                + (representations.isEmpty() ? "" : representations.get(0).getAttribute("mimeType"));
        adaptationSet.setAudio(type.startsWith("audio"));
        for (Element repElement : representations) {
            MpdRepresentation representation = new MpdRepresentation();
            representation.setId(repElement.getAttribute("id"));
            // A missing bandwidth becomes 0; a non-numeric one throws NumberFormatException.
            representation.setBandwidth(Long.parseLong(StrUtil.emptyToDefault(repElement.getAttribute("bandwidth"), "0")));
            // The representation's own height wins, then the set's; a missing or non-numeric value
            // leaves the height null.
            String height = StrUtil.emptyToDefault(repElement.getAttribute("height"), setElement.getAttribute("height"));
            representation.setHeight(StrUtil.isNumeric(height) ? Integer.valueOf(height) : null);
            representation.setBaseUrl(joinBaseUrl(setBaseUrl, repElement));
            representation.setParentDuration(duration);
            // Looks in the representation first, then in the set, so a set-level template applies
            // to every representation that lacks its own.
            Element template = first(repElement, setElement, "SegmentTemplate");
            Element list = first(repElement, setElement, "SegmentList");
            // A template beats a list when both exist; with neither, the representation becomes a
            // segment base whose realLength is still 0.
            if (template != null) {
                representation.setMpdSegmentTemplate(parseTemplate(template, duration));
            } else if (list != null) {
                MpdSegmentList segmentList = new MpdSegmentList();
                Element initialization = first(list, null, "Initialization");
                if (initialization != null) {
                    // Added first, so when an init segment exists it is fragment 0.
                    segmentList.getFragments().add(initialization.getAttribute("sourceURL"));
                }
                children(list, "SegmentURL").forEach(url -> segmentList.getFragments().add(url.getAttribute("media")));
                representation.setMpdSegmentList(segmentList);
            } else {
                representation.setMpdSegmentBase(new MpdSegmentBase());
            }
            adaptationSet.getRepresentationList().add(representation);
        }
        return adaptationSet;
    }

    private static MpdSegmentTemplate parseTemplate(Element element, double duration) {
        MpdSegmentTemplate template = new MpdSegmentTemplate();
        template.setMedia(element.getAttribute("media"));
        template.setInitialization(element.getAttribute("initialization"));
        // Absent attributes keep the model defaults.
        if (element.hasAttribute("startNumber")) {
            template.setStartNumber(Integer.parseInt(element.getAttribute("startNumber")));
        }
        if (element.hasAttribute("timescale")) {
            template.setTimescale(Integer.valueOf(element.getAttribute("timescale")));
        }
        if (element.hasAttribute("duration")) {
            template.setDuration(Long.parseLong(element.getAttribute("duration")));
        }
        template.setParentDuration(duration);
        Element timelineElement = first(element, null, "SegmentTimeline");
        if (timelineElement != null) {
            MpdSegmentTimeline timeline = new MpdSegmentTimeline();
            // The start to use for the next S when that S omits t.
            int next = 0;
            for (Element s : children(timelineElement, "S")) {
                MpdSegmentTimelineS segment = new MpdSegmentTimelineS();
                segment.setT(s.hasAttribute("t") ? Integer.parseInt(s.getAttribute("t")) : next);
                segment.setD(Integer.parseInt(s.getAttribute("d")));
                // Stores the segment count, so an XML r of 2 becomes 3.
                segment.setR((s.hasAttribute("r") ? Integer.parseInt(s.getAttribute("r")) : 0) + 1);
                // For example, t 0, d 4000 and a stored count of 3 put the next start at 12000.
                next = segment.getT() + segment.getD() * segment.getR();
                timeline.getSegments().add(segment);
            }
            template.setMpdSegmentTimeline(timeline);
        }
        return template;
    }

    /**
     * Seconds of an ISO 8601 duration such as "PT1M2.5S" or "P0Y0M0DT0H0M10.000S"; 0 when absent.
     */
    static double parseDuration(String duration) {
        // A null or empty value has no P to match, so it gives 0.
        Matcher matcher = DURATION_PATTERN.matcher(StrUtil.nullToEmpty(duration));
        if (!matcher.find()) {
            return 0;
        }
        // Multipliers for groups 1 to 4: days, hours, minutes and seconds.
        double[] unit = {86400, 3600, 60, 1};
        double seconds = 0;
        for (int i = 0; i < unit.length; i++) {
            // For PT1M2.5S, this gives 1 * 60 + 2.5 = 62.5.
            String value = matcher.group(i + 1);
            seconds += value == null ? 0 : Double.parseDouble(value) * unit[i];
        }
        return seconds;
    }

    /**
     * The element's BaseURL joined to its parent's; an absolute one stands alone.
     */
    private static String joinBaseUrl(String parentBaseUrl, Element element) {
        Element baseUrl = first(element, null, "BaseURL");
        if (baseUrl == null) {
            return parentBaseUrl;
        }
        String url = baseUrl.getTextContent().trim();
        return url.startsWith("http") ? url : parentBaseUrl + url;
    }

    /**
     * Returns the element's first direct child with that name, else the fallback's, and null when
     * neither has one.
     */
    private static Element first(Element element, Element fallback, String name) {
        List<Element> found = children(element, name);
        if (found.isEmpty()) {
            // The fallback call passes no further fallback, so the search goes at most one level.
            return fallback == null ? null : first(fallback, null, name);
        }
        return found.get(0);
    }

    private static List<Element> children(Element element, String name) {
        List<Element> result = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only element children count; text and comment nodes are skipped.
            if (node instanceof Element && name.equals(node.getLocalName())) {
                result.add((Element) node);
            }
        }
        return result;
    }
}
