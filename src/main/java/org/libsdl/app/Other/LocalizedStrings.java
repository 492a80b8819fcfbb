/*
 * Keeps the app's user-facing texts as parallel String arrays, each holding one translation per
 * language in LANGS order, and picks among them by the shared index LANGUAGE_CONFIG. Callers pass
 * an array to get, which reads the entry at that index. If that entry is null, empty or out of
 * range, get falls back to the simplified Chinese entry at index 0. setLanguageConfig turns a
 * language tag into that index, and systemLangIndex maps the device's first preferred locale to an
 * index without storing it. LANGUAGE_CONFIG starts at 0, so text is simplified Chinese until
 * setLanguageConfig runs.
 */
package org.libsdl.app.Other;

import android.os.LocaleList;

import java.util.Locale;

/**
 * Every member is static, so the chosen language applies to the whole process. A change made
 * through setLanguageConfig affects the next get call from any thread.
 */
public class LocalizedStrings {

    /**
     * Index into LANGS and into every text array. It is volatile so that a write on one thread is
     * seen by later reads on others. Its default of 0 selects zh-CN. Within this class only
     * setLanguageConfig writes it, and always with a value from 0 to 5.
     */
    public static volatile int LANGUAGE_CONFIG; // 当前语言下标;

    /**
     * Language tags in index order; every text array below lists its six translations in this same
     * order. Adding a language therefore means appending a tag here, adding one entry to each
     * array and adding a case in setLanguageConfig and systemLangIndex. get(LANGS) returns the tag
     * of the current language, which setLanguageConfig uses to detect that nothing changes.
     */
    public static final String[] LANGS = {
            "zh-CN",
            "en",
            "es",
            "fr",
            "ja",
            "zh-TW"
    };



    public static final String[] dia_acc_title = {
            "开启辅助功能",
            "Enable Accessibility",
            "Activar accesibilidad",
            "Activer l’accessibilité",
            "アクセシビリティを有効にする",
            "開啟輔助功能"
    };

    public static final String[] dia_acc_keyboard_msg = {
            "检测到您连接了键盘，为避免系统拦截快捷键，请前往设置中开启连连控的辅助功能权限，以确保键盘操作正常使用",
            "A keyboard is connected. To prevent the system from intercepting shortcuts, enable AskLink’s Accessibility permission in Settings.",
            "Se ha detectado un teclado. Para evitar que el sistema intercepte atajos, habilite el permiso de Accesibilidad en Ajustes.",
            "Un clavier est connecté. Activez l’autorisation Accessibilité dans les paramètres pour éviter l’interception des raccourcis.",
            "キーボードが接続されています。ショートカットを防ぐには、設定でアクセシビリティ権限を有効にしてください。",
            "偵測到您連接了鍵盤。請在設定中開啟輔助功能權限，以確保鍵盤操作正常。"
    };

    public static final String[] dia_perm_title = {
            "权限申请",
            "Permission required",
            "Solicitud de permisos",
            "Demande d’autorisation",
            "権限リクエスト",
            "權限申請"
    };

    public static final String[] dia_perm_camera_msg = {
            "在设置-应用-连连控-权限中开启相机权限，以正常使用扫码、身份认证等功能",
            "Enable camera permission in Settings → Apps → AskLink → Permissions to use scanning and identity verification.",
            "Active el permiso de cámara en Ajustes → Aplicaciones → AskLink → Permisos para usar el escaneo y la verificación de identidad.",
            "Activez l’autorisation de la caméra dans Paramètres → Applications → AskLink → Autorisations pour utiliser le scan et la vérification d’identité.",
            "設定 → アプリ → AskLink → 権限 でカメラ権限を有効にし、スキャンや認証を利用してください。",
            "在設定 → 應用程式 → 連連控 → 權限 中開啟相機權限，以正常使用掃碼、身分驗證等功能"
    };

    public static final String[] dia_perm_audio_msg = {
            "在设置-应用-连连控-权限中开启【麦克风/录音】权限，以正常使用通话、语音输入和录屏/系统声音捕获功能",
            "Enable the Microphone/Record Audio permission in Settings - Apps - AskLink - Permissions to use calls, voice input, and screen recording/system audio capture properly.",
            "Active el permiso de Micrófono/Grabar audio en Ajustes - Aplicaciones - AskLink - Permisos para usar correctamente las llamadas, la entrada de voz y la grabación de pantalla/captura de audio del sistema.",
            "Activez l’autorisation Microphone/Enregistrement audio dans Paramètres - Applications - AskLink - Autorisations afin d’utiliser correctement les appels, la saisie vocale et l’enregistrement d’écran/la capture audio du système.",
            "設定 - アプリ - AskLink - 権限で【マイク／録音】権限を有効にし、通話、音声入力、画面録画／システム音声キャプチャ機能を正常に使用できるようにしてください。",
            "在設定-應用程式-連連控-權限中開啟【麥克風／錄音】權限，以正常使用通話、語音輸入和錄屏／系統聲音擷取功能"
    };

    public static final String[] dia_scr_exp_title = {
            "屏幕录制权限已失效",
            "Screen recording permission expired",
            "El permiso de grabación de pantalla ha expirado",
            "L’autorisation d’enregistrement d’écran a expiré",
            "画面録画の権限が無効になりました",
            "螢幕錄製權限已失效"
    };

    public static final String[] dia_scr_exp_msg = {
            "需要重新开启屏幕录制权限才能继续远程控制，请前往授权。",
            "Screen recording permission is required to continue remote control. Please authorize it again.",
            "Se requiere el permiso de grabación de pantalla para continuar con el control remoto. Por favor, vuelva a autorizarlo.",
            "L’autorisation d’enregistrement d’écran est requise pour poursuivre le contrôle à distance. Veuillez l’accorder de nouveau.",
            "リモート操作を続行するには画面録画の権限が必要です。再度許可してください。",
            "需要重新開啟螢幕錄製權限才能繼續遠端控制，請前往授權。"
    };

    /**
     * Each entry relies on \n\n to split the text into three paragraphs, so whatever shows it must
     * allow several lines.
     */
    public static final String[] dia_acc_content = {
            "连连控需要使用辅助功能权限，以便在远程控制安卓设备时执行点击、滑动、手势模拟，以及返回、桌面和最近任务等系统操作。\n\n该权限仅用于实现您主动发起的远程控制功能，不会用于读取您的聊天内容、输入内容或其他个人信息。\n\n点击“同意并继续”后，您将前往系统设置页面，手动开启该权限。",

            "AskLink requires Accessibility permission to perform remote control actions on Android devices, including taps, swipes, gesture simulation, and system actions such as Back, Home, and Recents.\n\nThis permission is used only to enable the remote control actions you actively initiate, and will not be used to read your chat content, input content, or other personal information.\n\nAfter tapping “Agree and Continue,” you will be taken to the system settings page to manually enable this permission.",

            "AskLink necesita el permiso de accesibilidad para realizar acciones de control remoto en dispositivos Android, incluidas pulsaciones, deslizamientos, simulación de gestos y acciones del sistema como Atrás, Inicio y Aplicaciones recientes.\n\nEste permiso se utiliza únicamente para habilitar las acciones de control remoto que usted inicia activamente, y no se utilizará para leer su contenido de chat, texto introducido ni otra información personal.\n\nDespués de pulsar “Aceptar y continuar”, será dirigido a la página de ajustes del sistema para habilitar manualmente este permiso.",

            "AskLink a besoin de l’autorisation d’accessibilité pour effectuer des actions de contrôle à distance sur les appareils Android, notamment des appuis, des glissements, des simulations de gestes, ainsi que des actions système telles que Retour, Accueil et Applications récentes.\n\nCette autorisation est utilisée uniquement pour activer les actions de contrôle à distance que vous initiez volontairement, et ne sera pas utilisée pour lire vos messages, vos saisies ou toute autre information personnelle.\n\nAprès avoir appuyé sur « Accepter et continuer », vous serez redirigé vers la page des paramètres système pour activer manuellement cette autorisation.",

            "AskLinkは、Android デバイスの遠隔操作時に、タップ、スワイプ、ジェスチャーのシミュレーション、および戻る、ホーム、最近のタスクなどのシステム操作を実行するために、アクセシビリティ権限を必要とします。\n\nこの権限は、お客様が自ら開始した遠隔操作機能を実現するためにのみ使用され、チャット内容、入力内容、その他の個人情報を読み取るためには使用されません。\n\n「同意して続行」をタップすると、システム設定ページに移動し、この権限を手動で有効にできます。",

            "連連控需要使用輔助使用權限，以便在遠端控制 Android 裝置時執行點擊、滑動、手勢模擬，以及返回、主畫面和最近任務等系統操作。\n\n該權限僅用於實現您主動發起的遠端控制功能，不會用於讀取您的聊天內容、輸入內容或其他個人資訊。\n\n點擊「同意並繼續」後，您將前往系統設定頁面，手動開啟該權限。"
    };

    public static final String[] dia_acc_checkbox = {
            "我已阅读并同意上述说明",
            "I have read and agree to the above statement",
            "He leído y acepto la declaración anterior",
            "J’ai lu et j’accepte la déclaration ci-dessus",
            "上記の説明を読み、同意しました",
            "我已閱讀並同意上述說明"
    };

    /**
     * get replaces an entry with the zh-CN text only when it is null or empty. So a translation
     * left as "" shows simplified Chinese rather than a blank label, while any non-empty text is
     * shown as written.
     */
    public static final String[] btn_cancel = {
            "取消",
            "Cancel",
            "Cancelar",
            "Annuler",
            "キャンセル",
            "取消"
    };

    public static final String[] btn_enable = {
            "去开启",
            "Enable",
            "Habilitar",
            "Activer",
            "有効にする",
            "去開啟"
    };

    public static final String[] btn_settings = {
            "去设置",
            "Settings",
            "Configuración",
            "Paramètres",
            "設定へ",
            "去設定"
    };

    public static final String[] btn_stopCap = {
            "结束录屏",
            "Stop recording",
            "Detener grabación",
            "Arrêter l’enregistrement",
            "録画を終了",
            "結束錄影"
    };

    public static final String[] btn_reCap = {
            "重新授权",
            "Re-authorize",
            "Volver a autorizar",
            "Réautoriser",
            "再度許可",
            "重新授權"
    };


    public static final String[] notif_channel_desc = {
            "用于保活和屏幕捕获的前台服务通道",
            "Foreground channel for keep-alive and screen capture",
            "Canal de servicio en primer plano para mantener vivo y capturar pantalla",
            "Canal de service au premier plan pour le maintien en activité et la capture d’écran",
            "画面キャプチャとキープアライブ用の前景チャネル",
            "用於保活和螢幕擷取的前台服務通道"
    };

    public static final String[] notif_remote_title = {
            "应用正在运行中",
            "App is running",
            "La aplicación se está ejecutando",
            "L'application est en cours d'exécution",
            "アプリが実行中です",
            "應用程式正在執行中"
    };

    public static final String[] notif_remote_text = {
            "保持连接稳定中",
            "Maintaining connection",
            "Manteniendo la conexión",
            "Connexion en cours",
            "接続を維持中",
            "保持連線穩定中"
    };

    /**
     * Holds the same six texts as notif_remote_title but is a separate array, so editing one
     * leaves the other unchanged.
     */
    public static final String[] notif_cap_title = {
            "应用正在运行中",
            "App is running",
            "La aplicación se está ejecutando",
            "L'application est en cours d'exécution",
            "アプリが実行中です",
            "應用程式正在執行中"
    };

    public static final String[] notif_cap_text = {
            "进行屏幕捕获中",
            "Screen capturing",
            "Capturando pantalla",
            "Capture d’écran en cours",
            "画面キャプチャ中",
            "進行螢幕擷取中"
    };

    public static final String[] notif_pro_text = {
            "正在捕获屏幕和声音",
            "Capturing screen and audio",
            "Capturando pantalla y audio",
            "Capture d’écran et audio en cours",
            "画面と音声をキャプチャ中",
            "進行螢幕與音訊擷取中"
    };

    public static final String[] notif_capOnStop_title = {
            "屏幕录制已被中断",
            "Screen recording interrupted",
            "Grabación de pantalla interrumpida",
            "L’enregistrement d’écran a été interrompu",
            "画面録画が中断されました",
            "螢幕錄影已中斷"
    };

    public static final String[] notif_capOnStop_text = {
            "点击通知重新授权录屏权限",
            "Tap to re-authorize screen capture permission",
            "Toque para volver a autorizar el permiso de captura de pantalla",
            "Touchez pour réautoriser l’autorisation de capture d’écran",
            "通知をタップして画面録画の権限を再許可してください",
            "點擊通知以重新授權螢幕擷取權限"
    };

    /**
     * Each entry has one %s placeholder. get returns only the pattern, which still needs
     * String.format with one argument; formatting the English entry with 42 gives User [42] is
     * connecting.
     */
    public static final String[] notif_connect_title = {
            "正在被用户[%s]连接",
            "User [%s] is connecting",
            "El usuario [%s] se está conectando",
            "L'utilisateur [%s] est en cours de connexion",
            "ユーザー[%s]が接続中です",
            "正在被使用者[%s]連線"
    };

    /**
     * Also carries one %s; formatting the English entry with 123 gives Remote Control · ID[123].
     */
    public static final String[] notif_connect_text = {
            "远程控制·ID[%s]",
            "Remote Control · ID[%s]",
            "Control remoto · ID[%s]",
            "Contrôle à distance · ID[%s]",
            "リモート操作・ID[%s]",
            "遠端控制·ID[%s]"
    };

    public static final String[] toast_acc_ok = {
            "已成功开启辅助功能",
            "Accessibility enabled",
            "Accesibilidad habilitada",
            "Accessibilité activée",
            "アクセシビリティが有効になりました",
            "已成功開啟輔助功能"
    };

    public static final String[] toast_acc_fail = {
            "开启辅助功能失败",
            "Failed to enable accessibility",
            "Error al habilitar la accesibilidad",
            "Échec de l’activation de l’accessibilité",
            "アクセシビリティを有効にできませんでした",
            "開啟輔助功能失敗"
    };

    public static final String[] toast_overlay_ok = {
            "已成功开启悬浮窗权限",
            "Overlay permission enabled",
            "Permiso de superposición habilitado",
            "Autorisation de superposition activée",
            "オーバーレイ表示の許可を有効にしました",
            "已成功開啟懸浮窗權限"
    };

    public static final String[] toast_overlay_fail = {
            "开启悬浮窗权限失败",
            "Failed to enable overlay permission",
            "Error al habilitar el permiso de superposición",
            "Échec de l’activation de l’autorisation de superposition",
            "オーバーレイ表示の許可を有効にできませんでした",
            "開啟懸浮窗權限失敗"
    };

    public static final String[] toast_overlay_off = {
            "悬浮窗权限已关闭",
            "Overlay permission has been disabled",
            "El permiso de superposición se ha desactivado",
            "L’autorisation de superposition a été désactivée",
            "オーバーレイ表示の許可が無効になりました",
            "懸浮窗權限已關閉"
    };

    public static final String[] toast_input_fail = {
            "未在输入法管理页中启用",
            "Not enabled in Input Method settings",
            "No habilitado en los ajustes de métodos de entrada",
            "Non activé dans les paramètres des méthodes de saisie",
            "入力方法の設定で有効になっていません",
            "未在「輸入法管理」中啟用"
    };

    public static final String[] toast_scr_first = {
            "请先开启录屏权限",
            "Please enable screen recording permission first",
            "Por favor, habilita primero el permiso de grabación de pantalla",
            "Veuillez d’abord activer l’autorisation d’enregistrement d’écran",
            "先に画面録画の権限を有効にしてください",
            "請先開啟錄屏權限"
    };

    public static final String[] toast_acc_first = {
            "请先开启辅助功能权限",
            "Please enable accessibility permission first",
            "Por favor, habilita primero el permiso de accesibilidad",
            "Veuillez d’abord activer l’autorisation d’accessibilité",
            "先にアクセシビリティ権限を有効にしてください",
            "請先開啟輔助使用權限"
    };

    public static final String[] toast_notif_first = {
            "请先开启通知权限",
            "Please enable notification permission first",
            "Por favor, habilita primero el permiso de notificaciones",
            "Veuillez d’abord activer l’autorisation de notification",
            "先に通知権限を有効にしてください",
            "請先開啟通知權限"
    };

    public static final String[] toast_clip_too_large = {
            "复制内容过大，已取消",
            "Content is too large to copy",
            "El contenido es demasiado grande para copiar",
            "Le contenu est trop volumineux pour être copié",
            "コピーする内容が大きすぎます",
            "複製內容過大，已取消"
    };

    public static final String[] toast_auto_scr_fail = {
            "开启自动录屏失败",
            "Failed to enable automatic screen recording",
            "No se pudo activar la grabación automática de pantalla",
            "Échec de l’activation de l’enregistrement automatique de l’écran",
            "自動録画の有効化に失敗しました",
            "開啟自動錄屏失敗"
    };

    public static final String[] toast_auto_scr_ok = {
            "自动录屏已就绪",
            "Auto screen recording is ready",
            "La grabación automática está lista",
            "L’enregistrement automatique est prêt",
            "自動録画の準備ができました",
            "自動錄屏已就緒"
    };

    public static final String[] toast_auto_scr_unsup = {
            "您的设备暂不支持自动录屏",
            "Your device does not support auto screen recording",
            "Su dispositivo no admite grabación automática",
            "Votre appareil ne prend pas en charge l’enregistrement automatique",
            "お使いのデバイスは自動録画に対応していません",
            "您的設備暫不支援自動錄屏"
    };

    public static final String[] toast_pay_ok = {
            "支付成功",
            "Payment successful",
            "Pago realizado con éxito",
            "Paiement réussi",
            "支払い成功",
            "支付成功"
    };

    public static final String[] toast_pay_fail = {
            "支付失败",
            "Payment failed",
            "Pago fallido",
            "Échec du paiement",
            "支払い失敗",
            "支付失敗"
    };

    public static final String[] toast_pay_cancel = {
            "支付取消",
            "Payment cancelled",
            "Pago cancelado",
            "Paiement annulé",
            "支払い取消",
            "支付取消"
    };

    /**
     * Latin-script entries end in a space and the CJK entries end in a full-width colon, so a
     * following text can be concatenated directly without adding a separator.
     */
    public static final String[] toast_kb_prefix = {
            "检测到外接设备：",
            "External device detected: ",
            "Dispositivo externo detectado: ",
            "Périphérique externe détecté : ",
            "外部デバイスを検出しました：",
            "偵測到外接裝置："
    };

    public static final String[] splash_title = {
            "用户协议与隐私政策",
            "User Agreement & Privacy Policy",
            "Acuerdo de usuario y política de privacidad",
            "Accord utilisateur et politique de confidentialité",
            "利用規約とプライバシーポリシー",
            "使用者協議與隱私政策"
    };

    /**
     * Like dia_acc_content, each entry uses \n\n to break the welcome text from the confirmation
     * sentence.
     */
    public static final String[] splash_msg = {
            "欢迎使用连连控！为保障您的权益，请在使用前仔细阅读并同意《用户协议》和《隐私政策》。\n\n您点击下方按钮表示已阅读并接受以上内容。",

            "Welcome to AskLink! Please read and agree to the “User Agreement” and “Privacy Policy” before use.\n\nBy clicking below, you confirm acceptance.",

            "¡Bienvenido a AskLink! Lea y acepte el “Acuerdo de usuario” y la “Política de privacidad” antes de usar.\n\nAl hacer clic abajo, confirma su aceptación.",

            "Bienvenue sur AskLink ! Veuillez lire et accepter l’« Accord utilisateur » et la « Politique de confidentialité » avant utilisation.\n\nEn cliquant ci-dessous, vous confirmez votre accord.",

            "AskLinkへようこそ！利用前に「利用規約」と「プライバシーポリシー」をお読みの上、同意してください。\n\n下のボタンをクリックすると同意したことになります。",

            "歡迎使用連連控！請在使用前仔細閱讀並同意《使用者協議》和《隱私政策》。\n\n您點擊下方按鈕表示已接受以上內容。"
    };

    /**
     * Each entry of this array and of splash_privacy appears word for word, quote marks included,
     * inside the splash_msg entry of the same language. Keep the two in step when editing either.
     */
    public static final String[] splash_agreement = {
            "《用户协议》",
            "“User Agreement”",
            "“Acuerdo de usuario”",
            "« Accord utilisateur »",
            "「利用規約」",
            "《使用者協議》"
    };

    public static final String[] splash_privacy = {
            "《隐私政策》",
            "“Privacy Policy”",
            "“Política de privacidad”",
            "« Politique de confidentialité »",
            "「プライバシーポリシー」",
            "《隱私政策》"
    };

    /**
     * Same six texts as dia_acc_checkbox, but held in a separate array, so changing one does not
     * change the other.
     */
    public static final String[] splash_checkbox = {
            "我已阅读并同意上述说明",
            "I have read and agree to the above statement",
            "He leído y acepto la declaración anterior",
            "J’ai lu et j’accepte la déclaration ci-dessus",
            "上記の説明を読み、同意しました",
            "我已閱讀並同意上述說明"
    };

    public static final String[] btn_disagree_exit = {
            "不同意并退出",
            "Disagree and exit",
            "No aceptar y salir",
            "Refuser et quitter",
            "同意しないで終了",
            "不同意並退出"
    };

    public static final String[] btn_agree_continue = {
            "同意并继续",
            "Agree and continue",
            "Aceptar y continuar",
            "Accepter et continuer",
            "同意して続行",
            "同意並繼續"
    };

    public static final String[] btn_not_now = {
            "暂不开启",
            "Not Now",
            "Ahora no",
            "Pas maintenant",
            "今は行わない",
            "暫不開啟"
    };

    /**
     * Unlike splash_agreement these titles carry no quote marks, and some use other wording; for
     * example, the Spanish entry is Términos de uso.
     */
    public static final String[] web_agreement_title = {
            "用户协议",
            "User Agreement",
            "Términos de uso",
            "Conditions d’utilisation",
            "利用規約",
            "使用者條款"
    };

    public static final String[] web_privacy_title = {
            "隐私政策",
            "Privacy Policy",
            "Política de privacidad",
            "Politique de confidentialité",
            "プライバシーポリシー",
            "隱私權政策"
    };


    /**
     * Returns the entry of texts for the current language; with LANGUAGE_CONFIG at 2, btn_cancel
     * gives Cancelar. The array must have at least one entry, because index 0 is the fallback on
     * every path.
     */
    public static String get(String[] texts) {
        try {
            // If the array is shorter than LANGUAGE_CONFIG + 1, this throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into the index-0 text.
            String s = texts[LANGUAGE_CONFIG];
            // A null or empty translation is replaced by the zh-CN entry, e.g. an empty French
            // label at index 3 shows the Chinese text.
            return (s == null || s.isEmpty()) ? texts[0] : s;
        } catch (Throwable throwable) {
            // Catching Throwable covers an index beyond the array. A null texts array throws again
            // here, and that exception leaves the method.
            return texts[0];
        }
    }

    /**
     * Sets LANGUAGE_CONFIG from a tag and reports whether it acted. Matching is exact and
     * case-sensitive, so only the six tags in LANGS select their own language; EN, en-US and every
     * other tag fall to English.
     */
    public static boolean setLanguageConfig(String languageTag) {
        // 设置无变化返回false
        if (LocalizedStrings.get(LANGS).equals(languageTag)) {
            // Early exit when the tag equals the current language's tag, e.g. fr while
            // LANGUAGE_CONFIG is 3. equals never matches a null argument, so a null tag always
            // goes on.
            return false;
        }

        // A null tag is treated like an unknown one and selects English, index 1.
        if (languageTag == null) {
            LANGUAGE_CONFIG = 1;
        } else {
            // The case order matches LANGS, so each assigned value is the position of its tag in
            // that array.
            switch (languageTag) {
                case "zh-CN":
                    LANGUAGE_CONFIG = 0;
                    break;
                case "en":
                    LANGUAGE_CONFIG = 1;
                    break;
                case "es":
                    LANGUAGE_CONFIG = 2;
                    break;
                case "fr":
                    LANGUAGE_CONFIG = 3;
                    break;
                case "ja":
                    LANGUAGE_CONFIG = 4;
                    break;
                case "zh-TW":
                    LANGUAGE_CONFIG = 5;
                    break;
                default:
                    // default 当做英语
                    LANGUAGE_CONFIG = 1;
                    break;
            }
        }

        // True means the tag differed from the current one, not that the index moved. With English
        // current, de maps to 1 again and still returns true.
        return true;
    }

    /**
     * Maps the device's first preferred locale to an index into LANGS. It tries an exact tag match
     * first, then Chinese script and region rules, then the base language, and otherwise uses
     * English. It only returns the index; storing it is up to the caller, for example through
     * setLanguageConfig(LANGS[index]).
     */
    public static int systemLangIndex() {
        // LocaleList.getDefault() is the user's ordered locale preference list, and only its first
        // entry is used here. LocaleList exists on Android from API level 24.
        Locale locale = LocaleList.getDefault().get(0);

        // toLanguageTag already uses hyphens, and the replace keeps the later checks on '-' either
        // way. Lower-casing lets zh-CN from the system match zh-cn in the loop and lets the suffix
        // checks below ignore case.
        String tag = locale.toLanguageTag().replace('_', '-').toLowerCase(Locale.ROOT);

        // Stays -1 until a rule below picks an index.
        int idx = -1;
        // Exact match against each LANGS tag, with both sides lower-cased: zh-CN gives 0 and zh-TW
        // gives 5, but en-US or zh-Hant-TW find nothing here.
        for (int i = 0; i < LANGS.length; i++) {
            if (tag.equals(LANGS[i].toLowerCase(Locale.ROOT))) {
                idx = i;
                break;
            }
        }

        // Only tags with no exact match reach the fallback rules.
        if (idx < 0) {
            // Any other Chinese tag starts at simplified Chinese.
            if (tag.startsWith("zh")) {
                idx = 0;
                // A traditional script or a Taiwan, Hong Kong or Macau region switches to index 5.
                // For example, zh-hant-tw, zh-hk, zh-mo and zh-hant give 5, while zh-hans-cn and
                // zh-sg stay at 0.
                if (tag.contains("hant") || tag.endsWith("-tw") || tag.endsWith("-hk") || tag.endsWith("-mo")) {
                    idx = 5;
                }
            } else {
                // The base language is the part before the first hyphen: fr-ca gives fr and index
                // 3, es-419 gives es and 2. A tag without a hyphen is its own base.
                String base = tag.contains("-") ? tag.substring(0, tag.indexOf('-')) : tag;
                // The base is compared with the four non-Chinese tags of LANGS; any other
                // language, such as de from de-de, gets English, index 1.
                if ("en".equals(base)) idx = 1;
                else if ("es".equals(base)) idx = 2;
                else if ("fr".equals(base)) idx = 3;
                else if ("ja".equals(base)) idx = 4;
                else idx = 1; // fallback
            }
        }
        return idx >= 0 ? idx : 1;
    }
}
