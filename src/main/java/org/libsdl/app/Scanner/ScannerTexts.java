/*
 * Looks up user-facing texts for a QR scanning screen, chosen by the JVM's default locale. A
 * static table is built once when the class loads. It maps lowercase locale keys such as "en",
 * "zh-hant", "pt-br" or a bare language code to complete key/value maps. Each non-English map is
 * the English map overlaid with that locale's translations, so any key English has resolves in
 * every listed locale. get() first settles Chinese script and Brazilian Portuguese, then remaps
 * legacy language codes. It then tries the full tag, the bare language and English, and finally
 * returns the key itself.
 */
package org.libsdl.app.Scanner;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no instance state; callers use only the static get method, and the private constructor
 * stops anyone creating an instance.
 */
final class ScannerTexts {
    /**
     * Filled by buildTable during class initialisation and never changed afterwards; all keys are
     * lowercase so they match the lowercased tags and languages that get compares against.
     */
    private static final Map<String, Map<String, String>> TABLE = buildTable();

    private ScannerTexts() {
    }

    /**
     * Never returns null for a non-null key; a key absent from every map comes back unchanged, so
     * a missing text shows its key. For example, zh-TW gives language "zh" and country "tw", so
     * "scan.title" resolves to the traditional entry. For ja-JP the tag "ja-jp" has no entry, so
     * the bare "ja" map answers. For en-US and key "foo", every lookup misses and "foo" is
     * returned.
     */
    static String get(String key) {
        Locale locale = Locale.getDefault();
        // Lowercased so that a tag like "pt-BR" can equal the table key "pt-br"; most
        // region-qualified tags, such as "en-us", have no entry of their own and fall through to
        // the language lookup.
        String tag = locale.toLanguageTag().toLowerCase(Locale.ROOT).replace('_', '-');
        String language = locale.getLanguage().toLowerCase(Locale.ROOT);
        // Chinese is settled before the general path because the table has no plain "zh" key; any
        // Chinese locale not identified as traditional, such as zh-CN, zh-SG or bare zh, ends up
        // with the simplified map.
        if ("zh".equals(language)) {
            String script = locale.getScript().toLowerCase(Locale.ROOT);
            String country = locale.getCountry().toLowerCase(Locale.ROOT);
            // Traditional characters are chosen either by an explicit Hant script or by the
            // regions TW, HK or MO, so zh-HK without a script still gets traditional text.
            if ("hant".equals(script) || "tw".equals(country) || "hk".equals(country) || "mo".equals(country)) {
                String value = lookup("zh-hant", key);
                if (value != null) {
                    return value;
                }
            }
            // Also reached when the traditional map lacks the key; if neither Chinese map has it,
            // control continues to the general lookups and then English.
            String value = lookup("zh-hans", key);
            if (value != null) {
                return value;
            }
        }
        // A substring test on the tag: "pt-br" matches and uses Brazilian texts, while pt-PT
        // ("pt-pt") or bare "pt" skip this and later resolve to the "pt" map.
        if ("pt".equals(language) && tag.contains("-br")) {
            String value = lookup("pt-br", key);
            if (value != null) {
                return value;
            }
        }
        // Map legacy language codes to the ones used in the table.
        if ("no".equals(language)) {
            // Only the language variable is remapped, not the tag, so for a locale "no-NO" the tag
            // lookup misses and the language lookup then finds the "nb" entry.
            language = "nb";
        }
        // Same treatment for the other legacy codes: "iw" is looked up as "he" and "in" as "id",
        // both of which are table keys.
        if ("iw".equals(language)) {
            language = "he";
        } else if ("in".equals(language)) {
            language = "id";
        }
        // The full tag only hits when it equals a table key exactly, as with a region-less locale
        // such as "fr" or with "pt-br".
        String value = lookup(tag, key);
        if (value != null) {
            return value;
        }
        // The usual hit for regional locales, such as "de" for de-AT.
        value = lookup(language, key);
        if (value != null) {
            return value;
        }
        // English holds every key the other maps were built from, so this misses only for keys
        // unknown to the whole table, which then come back as the key itself.
        value = lookup("en", key);
        return value != null ? value : key;
    }

    /**
     * Returns null both when the locale has no map and when its map lacks the key; get treats the
     * two cases the same and moves on to the next candidate.
     */
    private static String lookup(String locale, String key) {
        Map<String, String> values = TABLE.get(locale);
        return values != null ? values.get(key) : null;
    }

    /**
     * Each locale key is put exactly once here, so no entry replaces another. The English map
     * comes first, the two full Chinese maps follow, then the rows that translate only six keys
     * and leave the rest in English.
     */
    private static Map<String, Map<String, String>> buildTable() {
        Map<String, Map<String, String>> table = new HashMap<>();
        table.put("en", english());

        // Overrides all twenty English keys, so nothing in this map falls back to English.
        table.put(
                "zh-hans",
                merge(
                        row(
                                "scan.title", "扫码",
                                "back", "返回",
                                "instruction", "请将二维码放入取景框内",
                                "photo.button", "从相册选择",
                                "requesting.camera", "正在请求相机权限...",
                                "camera.unavailable", "相机不可用，可从相册选择二维码图片",
                                "scanner.unavailable", "二维码识别不可用",
                                "requesting.photos", "正在请求相册权限...",
                                "image.read.failed", "无法读取所选图片",
                                "recognizing.image", "正在识别图片...",
                                "image.no.qr", "未在图片中找到二维码",
                                "recognized", "已识别二维码，结果已返回主界面",
                                "camera.denied.status", "需要相机权限才能扫码，也可以从相册选择图片",
                                "camera.denied.title", "需要相机权限",
                                "camera.denied.message", "请在系统设置中允许相机访问，才能使用摄像头扫码。",
                                "photos.denied.status", "需要相册权限才能选择二维码图片",
                                "photos.denied.title", "需要相册权限",
                                "photos.denied.message", "请在系统设置中允许照片访问，才能从相册选择二维码图片。",
                                "cancel", "取消",
                                "settings", "去设置"
                        )
                )
        );

        // Reached from get through the Hant script or the TW, HK or MO branch; it also covers all
        // twenty keys.
        table.put(
                "zh-hant",
                merge(
                        row(
                                "scan.title", "掃描",
                                "back", "返回",
                                "instruction", "請將 QR 碼放入取景框內",
                                "photo.button", "從相簿選擇",
                                "requesting.camera", "正在請求相機權限...",
                                "camera.unavailable", "相機不可用，可從相簿選擇 QR 碼圖片",
                                "scanner.unavailable", "QR 碼識別不可用",
                                "requesting.photos", "正在請求相簿權限...",
                                "image.read.failed", "無法讀取所選圖片",
                                "recognizing.image", "正在識別圖片...",
                                "image.no.qr", "未在圖片中找到 QR 碼",
                                "recognized", "已識別 QR 碼，結果已返回主畫面",
                                "camera.denied.status", "需要相機權限才能掃描，也可以從相簿選擇圖片",
                                "camera.denied.title", "需要相機權限",
                                "camera.denied.message", "請在系統設定中允許相機存取，才能使用相機掃描 QR 碼。",
                                "photos.denied.status", "需要相簿權限才能選擇 QR 碼圖片",
                                "photos.denied.title", "需要相簿權限",
                                "photos.denied.message", "請在系統設定中允許照片存取，才能從相簿選擇 QR 碼圖片。",
                                "cancel", "取消",
                                "settings", "前往設定"
                        )
                )
        );

        // Only scan.title, back, instruction, photo.button, cancel and settings are translated
        // from here on; the progress, error and permission texts stay in English through merge.
        table.put("ja", merge(row("scan.title", "QRスキャン", "back", "戻る", "instruction", "QRコードを枠内に入れてください", "photo.button", "写真から選択", "cancel", "キャンセル", "settings", "設定")));
        table.put("ko", merge(row("scan.title", "QR 스캔", "back", "뒤로", "instruction", "QR 코드를 프레임 안에 맞추세요", "photo.button", "사진에서 선택", "cancel", "취소", "settings", "설정")));
        table.put("fr", merge(row("scan.title", "Scanner", "back", "Retour", "instruction", "Placez le code QR dans le cadre", "photo.button", "Choisir dans Photos", "cancel", "Annuler", "settings", "Réglages")));
        table.put("de", merge(row("scan.title", "Scannen", "back", "Zurück", "instruction", "Platzieren Sie den QR-Code im Rahmen", "photo.button", "Aus Fotos wählen", "cancel", "Abbrechen", "settings", "Einstellungen")));
        table.put("es", merge(row("scan.title", "Escanear", "back", "Atrás", "instruction", "Coloca el código QR dentro del marco", "photo.button", "Elegir de Fotos", "cancel", "Cancelar", "settings", "Ajustes")));
        // Kept apart from "pt" because get sends Brazilian locales here and all other Portuguese
        // locales to the "pt" entry below.
        table.put("pt-br", merge(row("scan.title", "Escanear", "back", "Voltar", "instruction", "Coloque o código QR dentro da moldura", "photo.button", "Escolher em Fotos", "cancel", "Cancelar", "settings", "Ajustes")));
        table.put("pt", merge(row("scan.title", "Digitalizar", "back", "Voltar", "instruction", "Coloque o código QR dentro da moldura", "photo.button", "Escolher em Fotografias", "cancel", "Cancelar", "settings", "Definições")));
        table.put("it", merge(row("scan.title", "Scansiona", "back", "Indietro", "instruction", "Posiziona il codice QR nel riquadro", "photo.button", "Scegli da Foto", "cancel", "Annulla", "settings", "Impostazioni")));
        table.put("ru", merge(row("scan.title", "Сканировать", "back", "Назад", "instruction", "Поместите QR-код в рамку", "photo.button", "Выбрать из Фото", "cancel", "Отмена", "settings", "Настройки")));
        table.put("ar", merge(row("scan.title", "مسح", "back", "رجوع", "instruction", "ضع رمز QR داخل الإطار", "photo.button", "اختيار من الصور", "cancel", "إلغاء", "settings", "الإعدادات")));
        table.put("th", merge(row("scan.title", "สแกน", "back", "กลับ", "instruction", "วางรหัส QR ไว้ในกรอบ", "photo.button", "เลือกจากรูปภาพ", "cancel", "ยกเลิก", "settings", "การตั้งค่า")));
        table.put("tr", merge(row("scan.title", "Tara", "back", "Geri", "instruction", "QR kodunu çerçevenin içine yerleştirin", "photo.button", "Fotoğraflar’dan seç", "cancel", "İptal", "settings", "Ayarlar")));
        table.put("vi", merge(row("scan.title", "Quét", "back", "Quay lại", "instruction", "Đặt mã QR vào trong khung", "photo.button", "Chọn từ Ảnh", "cancel", "Hủy", "settings", "Cài đặt")));

        // From here each call fills the same six keys positionally through addBasic, so the
        // arguments must stay in the order title, back, instruction, photo, cancel, settings.
        addBasic(table, "bg", "Сканиране", "Назад", "Поставете QR кода в рамката", "Избери от снимки", "Отказ", "Настройки");
        addBasic(table, "bn", "স্ক্যান", "ফিরে যান", "QR কোডটি ফ্রেমের মধ্যে রাখুন", "ছবি থেকে নির্বাচন", "বাতিল", "সেটিংস");
        addBasic(table, "ca", "Escaneja", "Enrere", "Col·loca el codi QR dins del marc", "Tria de Fotos", "Cancel·la", "Configuració");
        addBasic(table, "cs", "Skenovat", "Zpět", "Vložte QR kód do rámečku", "Vybrat z fotek", "Zrušit", "Nastavení");
        addBasic(table, "da", "Scan", "Tilbage", "Placer QR-koden i rammen", "Vælg fra Fotos", "Annuller", "Indstillinger");
        addBasic(table, "el", "Σάρωση", "Πίσω", "Τοποθετήστε τον κωδικό QR μέσα στο πλαίσιο", "Επιλογή από Φωτογραφίες", "Άκυρο", "Ρυθμίσεις");
        addBasic(table, "et", "Skanni", "Tagasi", "Asetage QR-kood raami sisse", "Vali fotodest", "Tühista", "Seaded");
        addBasic(table, "fi", "Skannaa", "Takaisin", "Aseta QR-koodi kehykseen", "Valitse kuvista", "Peruuta", "Asetukset");
        addBasic(table, "gu", "સ્કેન", "પાછા", "QR કોડને ફ્રેમમાં મૂકો", "ફોટામાંથી પસંદ કરો", "રદ કરો", "સેટિંગ્સ");
        // Also serves locales reporting the legacy code "iw", which get remaps to "he".
        addBasic(table, "he", "סריקה", "חזרה", "מקם את קוד ה-QR בתוך המסגרת", "בחירה מהתמונות", "ביטול", "הגדרות");
        addBasic(table, "hi", "स्कैन", "वापस", "QR कोड को फ्रेम के अंदर रखें", "फ़ोटो से चुनें", "रद्द करें", "सेटिंग्स");
        addBasic(table, "hr", "Skeniraj", "Natrag", "Postavite QR kod unutar okvira", "Odaberi iz fotografija", "Odustani", "Postavke");
        addBasic(table, "hu", "Beolvasás", "Vissza", "Helyezze a QR-kódot a keretbe", "Választás a Fotókból", "Mégse", "Beállítások");
        // Also serves locales reporting the legacy code "in", which get remaps to "id".
        addBasic(table, "id", "Pindai", "Kembali", "Tempatkan kode QR di dalam bingkai", "Pilih dari Foto", "Batal", "Pengaturan");
        addBasic(table, "kk", "Сканерлеу", "Артқа", "QR кодын жақтаудың ішіне қойыңыз", "Фотолардан таңдау", "Бас тарту", "Параметрлер");
        addBasic(table, "kn", "ಸ್ಕ್ಯಾನ್", "ಹಿಂದೆ", "QR ಕೋಡ್ ಅನ್ನು ಚೌಕಟ್ಟಿನೊಳಗೆ ಇರಿಸಿ", "ಫೋಟೋಗಳಿಂದ ಆಯ್ಕೆಮಾಡಿ", "ರದ್ದು", "ಸೆಟ್ಟಿಂಗ್\u200cಗಳು");
        addBasic(table, "lt", "Nuskaityti", "Atgal", "Įdėkite QR kodą į rėmelį", "Pasirinkti iš nuotraukų", "Atšaukti", "Nustatymai");
        addBasic(table, "lv", "Skenēt", "Atpakaļ", "Novietojiet QR kodu rāmī", "Izvēlēties no fotoattēliem", "Atcelt", "Iestatījumi");
        addBasic(table, "ml", "സ്കാൻ", "പുറകോട്ട്", "QR കോഡ് ഫ്രെയിമിനുള്ളിൽ വയ്ക്കുക", "ഫോട്ടോകളിൽ നിന്ന് തിരഞ്ഞെടുക്കുക", "റദ്ദാക്കുക", "ക്രമീകരണങ്ങൾ");
        addBasic(table, "mr", "स्कॅन", "मागे", "QR कोड फ्रेममध्ये ठेवा", "फोटोंमधून निवडा", "रद्द करा", "सेटिंग्ज");
        addBasic(table, "ms", "Imbas", "Kembali", "Letakkan kod QR dalam bingkai", "Pilih daripada Foto", "Batal", "Tetapan");
        addBasic(table, "nl", "Scannen", "Terug", "Plaats de QR-code binnen het kader", "Kies uit Foto's", "Annuleer", "Instellingen");
        // Also serves locales reporting "no", which get remaps to "nb".
        addBasic(table, "nb", "Skann", "Tilbake", "Plasser QR-koden i rammen", "Velg fra Bilder", "Avbryt", "Innstillinger");
        addBasic(table, "or", "ସ୍କାନ", "ପଛକୁ", "QR କୋଡ୍\u200cକୁ ଫ୍ରେମ୍\u200c ଭିତରେ ରଖନ୍ତୁ", "ଫଟୋରୁ ବାଛନ୍ତୁ", "ବାତିଲ", "ସେଟିଂସ୍");
        addBasic(table, "pa", "ਸਕੈਨ", "ਵਾਪਸ", "QR ਕੋਡ ਨੂੰ ਫਰੇਮ ਵਿੱਚ ਰੱਖੋ", "ਫੋਟੋਆਂ ਵਿੱਚੋਂ ਚੁਣੋ", "ਰੱਦ ਕਰੋ", "ਸੈਟਿੰਗਾਂ");
        addBasic(table, "pl", "Skanuj", "Wstecz", "Umieść kod QR w ramce", "Wybierz ze Zdjęć", "Anuluj", "Ustawienia");
        addBasic(table, "ro", "Scanează", "Înapoi", "Așază codul QR în cadru", "Alege din Poze", "Anulează", "Configurări");
        addBasic(table, "sk", "Skenovať", "Späť", "Umiestnite QR kód do rámčeka", "Vybrať z Fotiek", "Zrušiť", "Nastavenia");
        addBasic(table, "sl", "Skeniraj", "Nazaj", "Postavite QR kodo v okvir", "Izberi iz Fotografij", "Prekliči", "Nastavitve");
        addBasic(table, "sq", "Skano", "Mbrapa", "Vendos kodin QR brenda kornizës", "Zgjidh nga Fotot", "Anulo", "Cilësimet");
        // Any Serbian locale, including one with a Latin script tag such as "sr-latn", resolves
        // through the language code to these Cyrillic strings.
        addBasic(table, "sr", "Скенирај", "Назад", "Поставите QR код у оквир", "Изабери из Фотографија", "Откажи", "Подешавања");
        addBasic(table, "sv", "Skanna", "Tillbaka", "Placera QR-koden i ramen", "Välj från Bilder", "Avbryt", "Inställningar");
        addBasic(table, "ta", "ஸ்கேன்", "பின்", "QR குறியீட்டைச் சட்டகத்திற்குள் வைக்கவும்", "படங்களிலிருந்து தேர்வு செய்யவும்", "ரத்து", "அமைப்புகள்");
        addBasic(table, "te", "స్కాన్", "వెనుకకు", "QR కోడ్\u200cను ఫ్రేమ్\u200cలో ఉంచండి", "ఫోటోల నుండి ఎంచుకోండి", "రద్దు", "సెట్టింగ్\u200cలు");
        addBasic(table, "uk", "Сканувати", "Назад", "Розмістіть QR-код у рамці", "Вибрати з Фото", "Скасувати", "Параметри");
        addBasic(table, "ur", "اسکین", "واپس", "QR کوڈ کو فریم کے اندر رکھیں", "تصاویر سے منتخب کریں", "منسوخ", "ترتیبات");
        return table;
    }

    /**
     * Builds a fresh map on every call. The "en" entry and each merge base therefore own separate
     * copies, and editing one locale's map cannot alter another. These twenty keys define the full
     * key set every locale resolves.
     */
    private static Map<String, String> english() {
        return row(
                "scan.title", "Scan",
                "back", "Back",
                "instruction", "Place the QR code inside the frame",
                "photo.button", "Choose from Photos",
                "requesting.camera", "Requesting camera access...",
                "camera.unavailable", "Camera unavailable. You can choose a QR image from Photos.",
                "scanner.unavailable", "QR code recognition unavailable",
                "requesting.photos", "Requesting photo access...",
                "image.read.failed", "Unable to read the selected image",
                "recognizing.image", "Recognizing image...",
                "image.no.qr", "No QR code found in the image",
                "recognized", "QR code recognized. The result was returned to the main screen.",
                "camera.denied.status", "Camera access is needed to scan. You can also choose an image from Photos.",
                "camera.denied.title", "Camera Access Needed",
                "camera.denied.message", "Allow camera access in Settings to scan QR codes.",
                "photos.denied.status", "Photo access is needed to choose QR code images",
                "photos.denied.title", "Photo Access Needed",
                "photos.denied.message", "Allow photo access in Settings to choose QR code images.",
                "cancel", "Cancel",
                "settings", "Settings"
        );
    }

    /**
     * Arguments are purely positional Strings; swapping two of them compiles fine but silently
     * puts the wrong text under a key.
     */
    private static void addBasic(
            Map<String, Map<String, String>> table,
            String language,
            String scanTitle,
            String backTitle,
            String instruction,
            String photoTitle,
            String cancelTitle,
            String settingsTitle) {
        // A repeated language code would replace the earlier entry here rather than combine with
        // it.
        table.put(language, merge(row(
                "scan.title", scanTitle,
                "back", backTitle,
                "instruction", instruction,
                "photo.button", photoTitle,
                "cancel", cancelTitle,
                "settings", settingsTitle
        )));
    }

    // Missing keys fall back to the English texts.
    private static Map<String, String> merge(Map<String, String> overrides) {
        // English is copied first and the overrides applied after, so translated values win and
        // untranslated keys keep their English text; for a six-key row the result still has all
        // twenty keys.
        Map<String, String> result = new HashMap<>(english());
        result.putAll(overrides);
        return result;
    }

    // Builds a map from alternating key/value arguments.
    private static Map<String, String> row(String... values) {
        Map<String, String> result = new HashMap<>();
        // Walks the arguments in key/value pairs. The i + 1 bound drops a trailing unpaired
        // argument; with five arguments only pairs (0,1) and (2,3) are stored. A repeated key
        // keeps its last value, and no arguments give an empty map.
        for (int i = 0; i + 1 < values.length; i += 2) {
            result.put(values[i], values[i + 1]);
        }
        return result;
    }
}
