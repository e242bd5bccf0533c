/*
 * Translates English UI labels into Marathi or Hindi through one static lookup, t, which callers
 * wrap around each display string. Two fixed maps keyed by the exact English text are filled once
 * in the static initializer. The public language field chooses between them, and Theme.apply
 * assigns it from the saved "language" preference. A label, language or entry with no translation
 * falls back to the English text itself, so a non-null input never comes back as null.
 */
package com.talrolio.studio;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Str {
    /**
     * Marathi table, keyed by the exact, case-sensitive English label: "Songs" matches but "songs"
     * does not.
     */
    private static final Map<String, String> MR = new HashMap<>();
    /**
     * Hindi table with the same kind of keys; a label present in only one table shows in English
     * under the other language.
     */
    private static final Map<String, String> HI = new HashMap<>();
    /**
     * Either "system" or a language code compared against "mr" and "hi" in t; any other value
     * turns translation off.
     */
    public static String language = "system";
    static {
        // Keys repeated later in this block, such as "Library" and "Play all", replace the earlier
        // entry, so the last put for a key is the one t returns.
        MR.put("Lists", "लिस्ट"); MR.put("Songs", "गाणी"); MR.put("Artists", "कलाकार"); MR.put("Albums", "अल्बम");
        MR.put("Recently played", "अलीकडे ऐकलेली"); MR.put("Recently added", "अलीकडे जोडलेली"); MR.put("Folder list", "फोल्डर लिस्ट");
        MR.put("New playlist", "नवीन प्लेलिस्ट"); MR.put("My favorites", "माझी आवडती"); MR.put("Play all", "सर्व ऐका"); MR.put("Shuffle all", "सर्व शफल"); MR.put("Shuffle", "शफल"); MR.put("Play", "ऐका"); MR.put("Search", "शोधा");
        MR.put("Settings", "सेटिंग्ज"); MR.put("Equalizer", "इक्वलायझर"); MR.put("Sleep mode", "स्लीप मोड"); MR.put("Scan for songs", "गाणी स्कॅन करा"); MR.put("Sound effects", "साउंड इफेक्ट्स"); MR.put("Theme", "थीम"); MR.put("Light", "लाइट"); MR.put("Dark", "डार्क"); MR.put("Follow system", "सिस्टमनुसार");
        MR.put("Queue", "क्यू"); MR.put("Delete", "हटवा"); MR.put("Cancel", "रद्द"); MR.put("Close", "बंद करा"); MR.put("Done", "पूर्ण"); MR.put("Save", "जतन करा");
        MR.put("Play next", "पुढे ऐका"); MR.put("Add to queue", "क्यूमध्ये टाका"); MR.put("Add to playlist", "प्लेलिस्टमध्ये टाका"); MR.put("Add to favorites", "आवडत्यात टाका"); MR.put("Remove from favorites", "आवडत्यातून काढा"); MR.put("Delete from device", "फोनमधून हटवा"); MR.put("Song info", "गाण्याची माहिती"); MR.put("Rename playlist", "प्लेलिस्टचे नाव बदला"); MR.put("Delete playlist", "प्लेलिस्ट हटवा");
        MR.put("Nothing playing", "काहीही सुरू नाही"); MR.put("Presets", "प्रीसेट"); MR.put("Reset to flat", "सपाट करा"); MR.put("Bass boost", "बेस बूस्ट"); MR.put("Virtualizer", "व्हर्च्युअलायझर"); MR.put("Scan", "स्कॅन"); MR.put("Turn on", "सुरू करा"); MR.put("Sleep", "स्लीप");
        MR.put("Appearance", "दिसणे"); MR.put("Audio", "ऑडिओ"); MR.put("Library", "लायब्ररी"); MR.put("Version", "आवृत्ती");
        MR.put("Sort", "क्रमवारी");
        MR.put("Home", "होम"); MR.put("Library", "लायब्ररी"); MR.put("Continue listening", "ऐकणे सुरू ठेवा"); MR.put("Recently added", "अलीकडे जोडलेली"); MR.put("See all", "सर्व पहा"); MR.put("Play all", "सर्व ऐका"); MR.put("Playback", "प्लेबॅक"); MR.put("About", "माहिती"); MR.put("Language", "भाषा"); MR.put("Playback speed", "वेग"); MR.put("Stop after this song", "हे गाणे संपल्यावर थांबा"); MR.put("Off", "बंद"); MR.put("On", "चालू");
        MR.put("Good morning", "सुप्रभात"); MR.put("Good afternoon", "शुभ दुपार"); MR.put("Good evening", "शुभ संध्याकाळ");
        HI.put("Lists", "लिस्ट"); HI.put("Songs", "गाने"); HI.put("Artists", "कलाकार"); HI.put("Albums", "एल्बम");
        HI.put("Recently played", "हाल में सुने"); HI.put("Recently added", "हाल में जोड़े"); HI.put("Folder list", "फ़ोल्डर सूची");
        HI.put("New playlist", "नई प्लेलिस्ट"); HI.put("My favorites", "मेरे पसंदीदा"); HI.put("Play all", "सभी चलाएँ"); HI.put("Shuffle all", "सभी शफ़ल"); HI.put("Shuffle", "शफ़ल"); HI.put("Play", "चलाएँ"); HI.put("Search", "खोजें");
        HI.put("Settings", "सेटिंग्स"); HI.put("Equalizer", "इक्वलाइज़र"); HI.put("Sleep mode", "स्लीप मोड"); HI.put("Scan for songs", "गाने स्कैन करें"); HI.put("Sound effects", "साउंड इफ़ेक्ट"); HI.put("Theme", "थीम"); HI.put("Light", "लाइट"); HI.put("Dark", "डार्क"); HI.put("Follow system", "सिस्टम के अनुसार");
        HI.put("Queue", "क्यू"); HI.put("Delete", "हटाएँ"); HI.put("Cancel", "रद्द"); HI.put("Close", "बंद करें"); HI.put("Done", "हो गया"); HI.put("Save", "सेव करें");
        HI.put("Play next", "अगला चलाएँ"); HI.put("Add to queue", "क्यू में जोड़ें"); HI.put("Add to playlist", "प्लेलिस्ट में जोड़ें"); HI.put("Add to favorites", "पसंदीदा में जोड़ें"); HI.put("Remove from favorites", "पसंदीदा से हटाएँ"); HI.put("Delete from device", "फ़ोन से हटाएँ"); HI.put("Song info", "गाने की जानकारी"); HI.put("Rename playlist", "प्लेलिस्ट का नाम बदलें"); HI.put("Delete playlist", "प्लेलिस्ट हटाएँ");
        HI.put("Nothing playing", "कुछ नहीं चल रहा"); HI.put("Presets", "प्रीसेट"); HI.put("Reset to flat", "फ़्लैट करें"); HI.put("Bass boost", "बेस बूस्ट"); HI.put("Virtualizer", "वर्चुअलाइज़र"); HI.put("Scan", "स्कैन"); HI.put("Turn on", "चालू करें"); HI.put("Sleep", "स्लीप");
        HI.put("Appearance", "दिखावट"); HI.put("Audio", "ऑडियो"); HI.put("Library", "लाइब्रेरी"); HI.put("Version", "वर्ज़न");
        HI.put("Home", "होम"); HI.put("Library", "लाइब्रेरी"); HI.put("Continue listening", "सुनना जारी रखें"); HI.put("Recently added", "हाल में जोड़े"); HI.put("See all", "सभी देखें"); HI.put("Play all", "सभी चलाएँ"); HI.put("Playback", "प्लेबैक"); HI.put("About", "जानकारी"); HI.put("Language", "भाषा"); HI.put("Playback speed", "गति"); HI.put("Stop after this song", "यह गाना खत्म होने पर रोकें"); HI.put("Off", "बंद"); HI.put("On", "चालू");
        HI.put("Good morning", "सुप्रभात"); HI.put("Good afternoon", "नमस्कार"); HI.put("Good evening", "शुभ संध्या");
        HI.put("Sort", "क्रम");
    }
    private Str() {}
    public static String t(String s) {
        // Null and empty input come back unchanged before any lookup, so t(null) returns null.
        if (s == null || s.length() == 0) return s;
        // With "system", the device default locale decides: a default of hi-IN gives "hi" and
        // selects the Hindi table. The locale is read on every call rather than cached.
        String lang = "system".equals(language) ? Locale.getDefault().getLanguage() : language;
        // Only "mr" and "hi" have tables; for "en", or "system" on an English device, map is null.
        Map<String, String> map = "mr".equals(lang) ? MR : "hi".equals(lang) ? HI : null;
        if (map == null) return s;
        String value = map.get(s);
        // Trace: with language "mr", t("Sort") finds its Marathi entry, while t("Shuffle queue")
        // has no entry and returns "Shuffle queue" unchanged.
        return value == null ? s : value;
    }
}
