/*
 * Turns a language choice and a TextKey into the string shown on screens, in toasts and in
 * notifications. Callers go through text(), which picks the Lithuanian or English table and then
 * fills printf-style placeholders with Locale.ROOT, but only when arguments are passed. Both
 * tables are when expressions over TextKey with no else branch. So every key must have an entry in
 * each table, and a new key or language fails to compile until every table covers it. The object
 * holds no state, so calls need no set order.
 */
package com.galretix.galretix360

import java.util.Locale

object AppTexts {
    fun text(language: AppLanguage, key: TextKey, vararg args: Any): String {
        // The when is used as a value with no else, so it compiles only while the LT and EN
        // branches cover every AppLanguage constant. Adding a language means adding a branch here
        // and a matching table function.
        val raw = when (language) {
            AppLanguage.LT -> lithuanianText(key)
            AppLanguage.EN -> englishText(key)
        }

        // With no args the template is returned as is, so a % in it is never read as a specifier.
        // With args, Locale.ROOT keeps %d output the same whatever the phone's regional settings:
        // 30 always becomes "30". Args beyond the template's specifiers are ignored. Too few args
        // throw MissingFormatArgumentException, and a String passed to %d throws
        // IllegalFormatConversionException.
        return if (args.isEmpty()) raw else String.format(Locale.ROOT, raw, *args)
    }

    /**
     * Lithuanian table. Each entry must match the English entry for the same key in placeholder
     * count, order and type, since text() formats both with one args list.
     */
    private fun lithuanianText(key: TextKey): String {
        // This when is exhaustive over TextKey with no else, so a new key breaks compilation here
        // until it gets a Lithuanian string.
        return when (key) {
            TextKey.LANGUAGE -> "Kalba"
            // Unlike the English entry, this title carries both the Lithuanian and the English
            // wording, so it reads in both languages when LT is selected.
            TextKey.CHOOSE_LANGUAGE_TITLE -> "Pasirinkite kalbą / Choose language"
            TextKey.CHOOSE_LANGUAGE_BODY -> "Pasirinkite programėlės kalbą. Vėliau ją galėsite pakeisti programėlės viršuje."
            TextKey.CONFIRM -> "Gerai"
            // Same value as in the English table; the language choice makes no difference for this
            // key.
            TextKey.APP_TITLE -> "Examplo 360"
            TextKey.APP_SUBTITLE -> "360 kamera · EXAMPLO"
            TextKey.FLOW_SUBTITLE -> "360 kamera → telefonas → EXAMPLO"
            TextKey.INTRO_DESCRIPTION ->
                "Programėlė sujungia telefoną su 360 kamera ir EXAMPLO platforma: priima fotografavimo komandas, stebi kameros būseną ir įkelia 360° nuotraukas į pasirinktą projektą."
            TextKey.PERMISSIONS_MISSING_TOAST ->
                "Trūksta leidimų. Kai kurios Examplo 360 funkcijos neveiks."
            TextKey.PERMISSION_SETTINGS_TOAST ->
                "Leidimų langas daugiau neberodomas. Suteikite leidimus programėlės nustatymuose."
            TextKey.PERMISSION_NOTIFICATIONS_TITLE -> "Pranešimai"
            TextKey.PERMISSION_NOTIFICATIONS_DESCRIPTION ->
                "Reikalinga, kad telefonas rodytų, jog Examplo 360 veikia ir pasiruošusi fotografuoti. Be šio leidimo fotografavimas gali veikti, bet telefone nematysite aiškios programėlės būsenos."
            TextKey.PERMISSION_STEPS_TITLE -> "Žingsniai (BIM auto-walk)"
            TextKey.PERMISSION_STEPS_DESCRIPTION ->
                "Reikalinga, kad BIM auto-walk skaičiuotų nueitus žingsnius ir pagal juos kurtų taškus. Be šio leidimo auto-walk neveiks."
            TextKey.MISSING_PERMISSIONS_TITLE -> "Trūksta leidimų"
            TextKey.MISSING_PERMISSIONS_BODY ->
                "Suteikite leidimus, kad programėlė rodytų savo būseną telefone ir BIM auto-walk galėtų skaičiuoti žingsnius."
            TextKey.BUTTON_GRANT_PERMISSIONS -> "Suteikti leidimus"
            TextKey.BUTTON_OPEN_APP_SETTINGS -> "Atidaryti programėlės nustatymus"
            TextKey.PHONE_PAIRING_TITLE -> "Telefono susiejimas"
            TextKey.PHONE_PAIRING_SUCCESS -> "Telefonas sėkmingai susietas su EXAMPLO."
            TextKey.PHONE_PAIRING_READY -> "Telefonas susietas. Dabar galite fotografuoti 360° taškus EXAMPLO platformoje."
            TextKey.PHONE_PAIRING_INSTRUCTIONS ->
                "Įveskite EXAMPLO platformoje sugeneruotą laikiną kodą. Kodas susieja šį telefoną su jūsų paskyra ir leidžia saugiai priimti kameros komandas."
            TextKey.TEMP_CODE_LABEL -> "Laikinas EXAMPLO kodas"
            TextKey.TOKEN_WAIT_TOAST -> "Token dar negautas. Palaukite kelias sekundes."
            TextKey.ENTER_CODE_TOAST -> "Įveskite laikiną kodą."
            TextKey.PAIR_WITH_GALRETIX -> "Susieti su EXAMPLO"
            TextKey.CAMERA_AUTH_TITLE -> "Kameros autentifikacijos duomenys"
            TextKey.CAMERA_AUTH_DESCRIPTION -> "Vieną kartą įveskite RICOH THETA kameros serijos numerius."
            TextKey.CAMERA_AUTH_BUTTON -> "Įvesti / keisti kameros duomenis"
            TextKey.CAMERA_SEARCH_TITLE -> "Kameros paieška"
            // Two %s slots, filled in order: first the camera, then its IP. The English
            // REMEMBERED_CAMERA keeps the same order, so one args list serves both.
            TextKey.REMEMBERED_CAMERA -> "Įsiminta kamera: %s (IP: %s)"
            TextKey.SCAN_AGAIN -> "Skenuoti iš naujo"
            TextKey.SCANNING -> "Skenuojama..."
            TextKey.STOP -> "Stabdyti"
            TextKey.FOUND_DEVICES -> "Rasti įrenginiai:"
            TextKey.NO_CAMERAS_FOUND -> "Kol kas kamerų nerasta."
            // A lone %s, so this entry simply prefixes whatever single argument is given.
            TextKey.IP_ADDRESS -> "IP: %s"
            TextKey.REMEMBER -> "Įsiminti"
            TextKey.TAKE_PHOTO -> "Fotografuoti"
            // The count of ten is literal text, not a placeholder, so no argument can change it.
            TextKey.CHECKED_IPS -> "Tikrinami IP adresai (paskutiniai 10):"
            TextKey.REQUEST_LOG -> "Užklausų žurnalas"
            TextKey.HIDE -> "Slėpti"
            TextKey.SHOW -> "Rodyti"
            TextKey.LOG_CLEARED_TOAST -> "Žurnalas išvalytas"
            TextKey.CLEAR_LOG -> "Ištrinti žurnalą"
            TextKey.NO_LOG_RECORDS -> "Kol kas nėra įrašų."
            TextKey.COPY -> "Kopijuoti"
            // One %s for the version value; with no args the raw "%s" would be returned
            // unformatted.
            TextKey.VERSION -> "Versija %s"
            TextKey.RICOH_DISCLAIMER ->
                "RICOH THETA pavadinimas naudojamas tik suderinamai kamerai identifikuoti. Ši programėlė nėra oficiali Ricoh Company, Ltd. programėlė ir nėra jos remiama ar patvirtinta."
            TextKey.CAMERA_SETTINGS_TITLE -> "Kameros nustatymai"
            TextKey.CAMERA_SETTINGS_INSTRUCTIONS -> "Įveskite RICOH THETA kameros serijos numerius:"
            TextKey.CAMERA_USERNAME_EXAMPLE -> "PVZ.: YR00"
            TextKey.CAMERA_PASSWORD_EXAMPLE -> "PVZ.: 000000"
            TextKey.CREDENTIALS_SAVED_TOAST -> "Prisijungimo duomenys išsaugoti"
            TextKey.SAVE -> "Išsaugoti"
            TextKey.BACK_TO_MAIN -> "Grįžti į pagrindinį ekraną"
            TextKey.STATUS_READY -> "Pasiruošęs skenuoti"
            TextKey.STATUS_SEARCHING -> "Ieškoma kameros galimuose hotspot ir vietinio tinklo diapazonuose..."
            TextKey.STATUS_STOPPED -> "Skenavimas sustabdytas"
            TextKey.STATUS_NOT_FOUND ->
                "Kamera nerasta. Patikrinkite ar RICOH THETA X prijungta prie telefono hotspot, ir ar nustatymuose teisingi kameros prisijungimo duomenys."
            TextKey.STATUS_FOUND -> "Kamera rasta. Skenavimas baigtas."
            // Two %s slots in the same order as the English CAMERA_REMEMBERED_TOAST; swapping them
            // in only one table would swap the shown values for that language alone.
            TextKey.CAMERA_REMEMBERED_TOAST -> "Kamera įsiminta: %s (%s)"
            TextKey.TOKEN_LINKED_READY ->
                "Telefonas susietas. Programėlė paruošta priimti kameros komandas."
            TextKey.INVALID_OR_EXPIRED_CODE ->
                "Neteisingas arba nebegaliojantis kodas. Bandykite dar kartą."
            TextKey.LINK_FAILED ->
                "Nepavyko susieti telefono su EXAMPLO. Patikrinkite interneto ryšį ir bandykite dar kartą."
            TextKey.GENERIC_ERROR ->
                "Nepavyko susisiekti su EXAMPLO. Patikrinkite interneto ryšį ir bandykite dar kartą."
            // IP comes first and the camera's result second, matching the English entry's order.
            TextKey.MANUAL_PHOTO_SUCCESS -> "Nuotrauka padaryta sėkmingai (IP: %s): %s"
            // Three %s slots in a fixed order: response code, IP, then response body. The English
            // entry uses the same order, so a caller's three args land in the matching slots in
            // either language.
            TextKey.CAMERA_RESPONSE_ERROR -> "Klaida: atsakymo kodas %s (IP: %s). Atsakymas: %s"
            // Two %s slots: the request target first, then the error text, in the same order as
            // the English entry.
            TextKey.DIGEST_REQUEST_ERROR -> "Klaida vykdant kameros užklausą į %s: %s"
            TextKey.CAMERA_CREDENTIALS_MISSING -> "Prisijungimo duomenys neįvesti"
            TextKey.ERROR_COPIED -> "Klaidos pranešimas nukopijuotas"
            TextKey.UNKNOWN_ERROR -> "Nežinoma klaida"
            TextKey.NOTIFICATION_CHANNEL_NAME -> "Examplo 360 foto komandos"
            TextKey.NOTIFICATION_IDLE -> "Paleista (laukiama komandų)"
            // A single %s in the capture notification; the trailing ellipsis is one character, not
            // a format specifier.
            TextKey.NOTIFICATION_CAPTURING -> "Fotografuojama (%s)…"
            TextKey.NOTIFICATION_ERROR -> "Klaida: %s"
            TextKey.NOTIFICATION_AUTOWALK_BLOCKED ->
                "Auto-walk neveikia: trūksta fizinės veiklos leidimo"
            TextKey.NOTIFICATION_AUTOWALK_ACTIVE -> "Auto-walk aktyvus…"
            TextKey.MONITORING_STATUS_STOPPING_TITLE -> "Sekimas stabdomas – užbaigiama nuotrauka"
            TextKey.MONITORING_STATUS_BUSY_TITLE -> "Vyksta fotografavimas / siuntimas"
            TextKey.MONITORING_STATUS_ON_TITLE -> "Kameros sekimas įjungtas"
            TextKey.MONITORING_STATUS_OFF_TITLE -> "Kameros sekimas išjungtas"
            TextKey.MONITORING_STATUS_STOPPING_BODY ->
                "Sekimas jau sustabdytas naujoms užklausoms, bet dabartinė nuotrauka dar saugiai užbaigiama ir siunčiama į serverį. Kai įkėlimas baigsis, pranešimas dings automatiškai."
            TextKey.MONITORING_STATUS_BUSY_BODY ->
                "Šiuo metu fotografuojama arba nuotrauka keliama į serverį. Jei sustabdysite sekimą dabar, ši užduotis bus užbaigta, o po jos sekimas išsijungs."
            TextKey.MONITORING_STATUS_ON_BODY ->
                "Telefonas fone tikrina kamerą, siunčia būseną serveriui ir priims fotografavimo užklausas. Automatiškai bus sustabdyta apie %s."
            TextKey.MONITORING_STATUS_OFF_BODY ->
                "Fone kamera nestebima, todėl pranešimas nerodomas ir baterija nenaudojama. Kameros skenavimas šiame ekrane veiks, bet EXAMPLO platforma nematys telefono kaip pasiruošusio fotografuoti, kol sekimo nepaleisite."
            TextKey.MONITORING_BUTTON_STOPPING -> "Stabdoma po užduoties…"
            TextKey.MONITORING_BUTTON_STOP_AFTER_UPLOAD ->
                "Stabdyti po nuotraukos įkėlimo"
            TextKey.MONITORING_BUTTON_STOP -> "Stabdyti kameros sekimą fone"
            // The four-hour span is literal text with no placeholder, so it stays as written
            // whatever arguments are passed.
            TextKey.MONITORING_BUTTON_START -> "Paleisti 4 val. kameros sekimą"
            TextKey.NOTIFICATION_CAMERA_MONITORED -> "Kamera stebima fone"
            TextKey.NOTIFICATION_STOPPING_AFTER_UPLOAD ->
                "Stabdoma po esamos nuotraukos įkėlimo…"
            // This is the only entry mixing %s and %d. The second argument must be an integer type
            // such as Int or Long, or String.format throws.
            TextKey.NOTIFICATION_AUTO_STOP_IN_MINUTES ->
                "%s · automatiškai sustos po %d min."
            TextKey.NOTIFICATION_ACTION_STOPPING -> "Stabdoma…"
            TextKey.NOTIFICATION_ACTION_STOP_TRACKING -> "Stabdyti sekimą"
            // The length of six is literal text; this string checks nothing itself.
            TextKey.CODE_MUST_BE_6 -> "Kodas turi būti iš 6 simbolių."
        }
    }

    /**
     * English table. It follows the same rules as the Lithuanian one: an exhaustive when with no
     * else, and placeholders that must match the LT entry key by key.
     */
    private fun englishText(key: TextKey): String {
        // A TextKey missing from this when makes the expression non-exhaustive and stops the
        // build, so the two tables cannot drift apart in which keys they cover.
        return when (key) {
            TextKey.LANGUAGE -> "Language"
            // Only English here, while the Lithuanian entry for this key holds both languages.
            TextKey.CHOOSE_LANGUAGE_TITLE -> "Choose language"
            TextKey.CHOOSE_LANGUAGE_BODY -> "You can change the language later at the top of the app."
            TextKey.CONFIRM -> "OK"
            TextKey.APP_TITLE -> "Examplo 360"
            TextKey.APP_SUBTITLE -> "360 camera · EXAMPLO"
            TextKey.FLOW_SUBTITLE -> "360 camera → phone → EXAMPLO"
            TextKey.INTRO_DESCRIPTION ->
                "The app connects your phone, 360 camera and the EXAMPLO platform: it receives photo commands, monitors camera status and uploads 360° photos to the selected project."
            TextKey.PERMISSIONS_MISSING_TOAST ->
                "Permissions are missing. Some Examplo 360 features will not work."
            TextKey.PERMISSION_SETTINGS_TOAST ->
                "The permission window can no longer be shown. Enable permissions in the app settings."
            TextKey.PERMISSION_NOTIFICATIONS_TITLE -> "Notifications"
            TextKey.PERMISSION_NOTIFICATIONS_DESCRIPTION ->
                "Shows that the app is ready to take photos."
            TextKey.PERMISSION_STEPS_TITLE -> "Physical activity"
            TextKey.PERMISSION_STEPS_DESCRIPTION ->
                "Required for BIM auto-walk step counting."
            TextKey.MISSING_PERMISSIONS_TITLE -> "Permissions missing"
            TextKey.MISSING_PERMISSIONS_BODY ->
                "Enable permissions so Examplo 360 can work properly."
            TextKey.BUTTON_GRANT_PERMISSIONS -> "Grant permissions"
            TextKey.BUTTON_OPEN_APP_SETTINGS -> "Open settings"
            TextKey.PHONE_PAIRING_TITLE -> "Phone pairing"
            TextKey.PHONE_PAIRING_SUCCESS -> "Phone successfully paired with EXAMPLO."
            TextKey.PHONE_PAIRING_READY ->
                "Phone paired. You can now capture 360° points in the EXAMPLO platform."
            TextKey.PHONE_PAIRING_INSTRUCTIONS ->
                "Enter the temporary code generated in the EXAMPLO platform. The code pairs this phone with your account and allows it to securely receive camera commands."
            TextKey.TEMP_CODE_LABEL -> "Temporary EXAMPLO code"
            TextKey.TOKEN_WAIT_TOAST -> "Token has not been received yet. Please wait a few seconds."
            TextKey.ENTER_CODE_TOAST -> "Enter the temporary code."
            TextKey.PAIR_WITH_GALRETIX -> "Pair with EXAMPLO"
            TextKey.CAMERA_AUTH_TITLE -> "Camera authentication details"
            TextKey.CAMERA_AUTH_DESCRIPTION -> "Enter the RICOH THETA camera serial numbers once."
            TextKey.CAMERA_AUTH_BUTTON -> "Enter / edit camera details"
            TextKey.CAMERA_SEARCH_TITLE -> "Camera search"
            // The order is the camera first, then its IP, mirroring the Lithuanian entry so shared
            // args fill the same slots.
            TextKey.REMEMBERED_CAMERA -> "Remembered camera: %s (IP: %s)"
            TextKey.SCAN_AGAIN -> "Scan again"
            TextKey.SCANNING -> "Scanning..."
            TextKey.STOP -> "Stop"
            TextKey.FOUND_DEVICES -> "Found devices:"
            TextKey.NO_CAMERAS_FOUND -> "No cameras found yet."
            TextKey.IP_ADDRESS -> "IP: %s"
            TextKey.REMEMBER -> "Remember"
            TextKey.TAKE_PHOTO -> "Take photo"
            // The ten is fixed text, as in the Lithuanian entry, not a formatted value.
            TextKey.CHECKED_IPS -> "Checked IP addresses (last 10):"
            TextKey.REQUEST_LOG -> "Request log"
            TextKey.HIDE -> "Hide"
            TextKey.SHOW -> "Show"
            TextKey.LOG_CLEARED_TOAST -> "Log cleared"
            TextKey.CLEAR_LOG -> "Clear log"
            TextKey.NO_LOG_RECORDS -> "No records yet."
            TextKey.COPY -> "Copy"
            TextKey.VERSION -> "Version %s"
            TextKey.RICOH_DISCLAIMER ->
                "The RICOH THETA name is used only to identify a compatible camera. This app is not an official Ricoh Company, Ltd. app and is not sponsored or endorsed by Ricoh."
            TextKey.CAMERA_SETTINGS_TITLE -> "Camera settings"
            TextKey.CAMERA_SETTINGS_INSTRUCTIONS -> "Enter the RICOH THETA camera serial numbers:"
            TextKey.CAMERA_USERNAME_EXAMPLE -> "Example: YR00"
            TextKey.CAMERA_PASSWORD_EXAMPLE -> "Example: 000000"
            TextKey.CREDENTIALS_SAVED_TOAST -> "Login details saved"
            TextKey.SAVE -> "Save"
            TextKey.BACK_TO_MAIN -> "Back to main screen"
            TextKey.STATUS_READY -> "Ready to scan"
            TextKey.STATUS_SEARCHING -> "Searching possible hotspot and local network ranges..."
            TextKey.STATUS_STOPPED -> "Scan stopped"
            TextKey.STATUS_NOT_FOUND ->
                "Camera not found. Check that the RICOH THETA X is connected to the phone hotspot and that the camera login details are correct in settings."
            TextKey.STATUS_FOUND -> "Camera found. Scan finished."
            TextKey.CAMERA_REMEMBERED_TOAST -> "Camera remembered: %s (%s)"
            TextKey.TOKEN_LINKED_READY ->
                "Phone paired. The app is ready to receive camera commands."
            TextKey.INVALID_OR_EXPIRED_CODE ->
                "The code is incorrect or expired. Try again."
            TextKey.LINK_FAILED ->
                "Could not pair the phone with EXAMPLO. Check your internet connection and try again."
            TextKey.GENERIC_ERROR ->
                "Could not connect to EXAMPLO. Check your internet connection and try again."
            TextKey.MANUAL_PHOTO_SUCCESS -> "Photo taken successfully (IP: %s): %s"
            // The order is response code, IP, then response body, kept identical to the Lithuanian
            // entry so text() can use one args list for both.
            TextKey.CAMERA_RESPONSE_ERROR -> "Error: response code %s (IP: %s). Response: %s"
            TextKey.DIGEST_REQUEST_ERROR -> "Error while sending the camera request to %s: %s"
            TextKey.CAMERA_CREDENTIALS_MISSING -> "Login details are missing"
            TextKey.ERROR_COPIED -> "Error message copied"
            TextKey.UNKNOWN_ERROR -> "Unknown error"
            TextKey.NOTIFICATION_CHANNEL_NAME -> "Examplo 360 photo commands"
            TextKey.NOTIFICATION_IDLE -> "Running (waiting for commands)"
            // One %s for what is being captured, matching the single slot in the Lithuanian entry.
            TextKey.NOTIFICATION_CAPTURING -> "Taking photo (%s)…"
            TextKey.NOTIFICATION_ERROR -> "Error: %s"
            TextKey.NOTIFICATION_AUTOWALK_BLOCKED ->
                "Auto-walk unavailable: physical activity permission is missing"
            TextKey.NOTIFICATION_AUTOWALK_ACTIVE -> "Auto-walk active…"
            TextKey.MONITORING_STATUS_STOPPING_TITLE -> "Tracking is stopping – finishing the photo"
            TextKey.MONITORING_STATUS_BUSY_TITLE -> "Taking / uploading a photo"
            TextKey.MONITORING_STATUS_ON_TITLE -> "Camera background tracking is on"
            TextKey.MONITORING_STATUS_OFF_TITLE -> "Camera background tracking is off"
            TextKey.MONITORING_STATUS_STOPPING_BODY ->
                "Tracking has already been stopped for new requests, but the current photo is still being safely finished and uploaded to the server. The notification will disappear automatically after the upload completes."
            TextKey.MONITORING_STATUS_BUSY_BODY ->
                "A photo is being taken or uploaded to the server. If you stop tracking now, this task will finish first and tracking will turn off afterwards."
            TextKey.MONITORING_STATUS_ON_BODY ->
                "The phone is checking the camera in the background, sending status to the server and accepting photo requests. It will stop automatically around %s."
            TextKey.MONITORING_STATUS_OFF_BODY ->
                "The camera is not monitored in the background, so no persistent notification is shown and battery is not used. Camera scanning on this screen will still work, but the EXAMPLO platform will not see this phone as ready to take photos until tracking is started."
            TextKey.MONITORING_BUTTON_STOPPING -> "Stopping after the task…"
            TextKey.MONITORING_BUTTON_STOP_AFTER_UPLOAD ->
                "Stop after photo upload"
            TextKey.MONITORING_BUTTON_STOP -> "Stop camera background tracking"
            // The hour count is literal and appears in both tables separately, so changing it
            // means editing both entries.
            TextKey.MONITORING_BUTTON_START -> "Start 4-hour camera tracking"
            TextKey.NOTIFICATION_CAMERA_MONITORED -> "Camera monitored in background"
            TextKey.NOTIFICATION_STOPPING_AFTER_UPLOAD ->
                "Stopping after the current photo upload…"
            // Trace with args ("Camera monitored in background", 15): %s takes the first value and
            // %d the second, giving "Camera monitored in background · auto stop in 15 min."
            // Passing 15 as a String instead of a number makes %d throw.
            TextKey.NOTIFICATION_AUTO_STOP_IN_MINUTES ->
                "%s · auto stop in %d min."
            TextKey.NOTIFICATION_ACTION_STOPPING -> "Stopping…"
            TextKey.NOTIFICATION_ACTION_STOP_TRACKING -> "Stop tracking"
            // The six is literal text, matching the Lithuanian entry; the string does no length
            // check itself.
            TextKey.CODE_MUST_BE_6 -> "The code must be 6 characters long."
        }
    }
}
