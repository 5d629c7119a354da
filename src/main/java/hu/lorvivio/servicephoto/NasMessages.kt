package hu.lorvivio.servicephoto

/** A Synology és QNAP API-k hibakódjai a felhasználónak szóló szöveggel. */
object NasMessages {

    fun synology(api: String, code: Int): String = when {
        code == 105 -> "Nincs jogosultság ehhez a művelethez a NAS-on."
        code == 106 || code == 107 || code == 119 -> "A NAS-munkamenet lejárt, újra be kell jelentkezni."
        api == "SYNO.API.Auth" -> when (code) {
            400 -> "Hibás felhasználónév vagy jelszó."
            401 -> "Ez a felhasználói fiók le van tiltva a NAS-on."
            402 -> "A felhasználónak nincs joga a File Stationhöz."
            403, 404 -> "A NAS k\u00e9tl\u00e9pcs\u0151s azonos\u00edt\u00e1st k\u00e9r. Haszn\u00e1lj k\u00fcl\u00f6n felt\u00f6lt\u0151 felhaszn\u00e1l\u00f3t 2 l\u00e9pcs\u0151s azonos\u00edt\u00e1s n\u00e9lk\u00fcl."
            else -> "A bejelentkezés nem sikerült (Synology hibakód: $code)."
        }
        code == 102 || code == 103 || code == 104 -> "A NAS nem ismeri ezt a műveletet. Ellenőrizd a NAS típusát és a DSM verzióját."
        code == 407 || code == 1100 -> "A mappa nem hozható létre, vagy nincs rá írási jog: ellenőrizd az alapmappát."
        code == 408 -> "A mappa vagy fájl nem található a NAS-on. Ellenőrizd az alapmappát."
        code == 414 -> "Ilyen nevű fájl már létezik."
        code == 415 || code == 416 -> "Nincs elég hely a NAS-on."
        code == 418 || code == 419 -> "Érvénytelen fájl- vagy mappanév."
        else -> "A NAS hibát jelzett ($api, Synology hibakód: $code)."
    }

    fun qnap(func: String, status: Int): String = when (status) {
        3 -> "A NAS-munkamenet lejárt, újra be kell jelentkezni."
        4 -> "Nincs jogosultság ehhez a mappához a NAS-on."
        5 -> "A mappa vagy fájl nem található a NAS-on. Ellenőrizd az alapmappát."
        else -> when (func) {
            "login" -> "Hibás felhasználónév vagy jelszó."
            "createdir" -> "A mappa nem hozható létre a NAS-on (QNAP állapotkód: $status). Ellenőrizd az alapmappát."
            "upload" -> if (status == 2) "Ilyen nevű fájl már létezik." else "A feltöltés nem sikerült (QNAP állapotkód: $status)."
            else -> "A NAS hibát jelzett ($func, QNAP állapotkód: $status)."
        }
    }
}
