/*
 * Maps time zone IDs to UTC offsets written as signed "HH:MM" strings, in two ways that share one
 * list of zone IDs. getTimeOffset scans the fixed table case-insensitively and returns the offset
 * typed into the matching entry, or "+00:00" when nothing matches. getTable walks the same table
 * in order and builds a parallel array whose offsets come from java.util.TimeZone at the moment of
 * the call, so any daylight saving in effect then is included. That array is kept in static fields
 * and rebuilt only when the day number taken from the clock changes, so repeated calls within one
 * day return the same array. Neither method uses the other's result, so for one ID they can return
 * different strings.
 */
package com.android.calendar.icalendar;

import android.util.Log;

import com.android.calendar.planet.JulianDateTime;

import java.util.TimeZone;

/**
 * Simple Olsen timezone name to UTC offet decode table
 *
 */
public class OlsenDecode {

    /**
     * Pairs an offset string with a zone ID. Instances in the fixed table hold hand-written
     * offsets, while those built by getTable hold offsets computed from TimeZone under the same
     * ID.
     */
    public static class OlsenTZ {
        /**
         * Signed hours and minutes such as "-03:30" or "+05:45". The hardcoded entries carry a
         * sign even for zero, written as "+00:00", but getTable writes a zero offset as "00:00"
         * with no sign, so code that parses this field must accept both forms.
         */
        public String offset;
        /**
         * The zone ID used as the lookup key. equals compares callers' strings against it, and
         * getTable passes it to TimeZone.getTimeZone.
         */
        public String code;

        /**
         * Stores both values as given, with no check of format or null. o becomes the offset and c
         * the code, so the argument order matters when adding entries.
         */
        public OlsenTZ(String o, String c) {
            offset = o;
            code = c;
        }

        /**
         * Matches only the code, ignoring both case and the offset, so "asia/tokyo" matches the
         * "Asia/Tokyo" entry. Because it takes a String, it overloads rather than overrides
         * Object.equals, which still compares OlsenTZ objects by identity. A null argument gives
         * false, but a null code in the entry itself would throw NullPointerException.
         */
        public boolean equals(String s) {
            return code.equalsIgnoreCase(s);
        }
    }

    /**
     * Fixed lookup list read by both public methods, and its order matters. getTimeOffset returns
     * the first entry whose code matches, and getTable keeps each ID at the same index in its own
     * array. getTimeOffset returns the offsets here exactly as written, whatever the heading
     * comment above a group says, and they never move with daylight saving: "America/New_York"
     * always yields "-04:00" and "Asia/Kolkata" yields "+05:30". An ID added here becomes
     * available to both methods.
     */
    private static final OlsenTZ[] table = new OlsenTZ[] {

        // UTC-12
        new OlsenTZ("-12:00", "Etc/GMT+12"),
        // UTC-11
        new OlsenTZ("-11:00", "Etc/GMT+11"),
        new OlsenTZ("-11:00", "Pacific/Midway"),
        new OlsenTZ("-11:00", "Pacific/Niue"),
        new OlsenTZ("-11:00", "Pacific/Pago_Pago"),
        new OlsenTZ("-11:00", "Pacific/Samoa"),
        new OlsenTZ("-11:00", "US/Samoa"),
        // UTC-10
        new OlsenTZ("-10:00", "America/Adak"),
        new OlsenTZ("-10:00", "America/Atka"),
        new OlsenTZ("-10:00", "US/Aleutian"),
        new OlsenTZ("-10:00", "Etc/GMT+10"),
        new OlsenTZ("-10:00", "HST"),
        new OlsenTZ("-10:00", "Pacific/Honolulu"),
        new OlsenTZ("-10:00", "US/Hawaii"),
        new OlsenTZ("-10:00", "Pacific/Johnston"),
        new OlsenTZ("-10:00", "Pacific/Rarotonga"),
        new OlsenTZ("-10:00", "Pacific/Tahiti"),
        // UTC-09:30
        new OlsenTZ("-09:30", "Pacific/Marquesas"),
        // UTC-09
        new OlsenTZ("-08:00", "America/Anchorage"),
        new OlsenTZ("-08:00", "US/Alaska"),
        new OlsenTZ("-09:00", "America/Juneau"),
        new OlsenTZ("-09:00", "America/Nome"),
        new OlsenTZ("-09:00", "America/Yakutat"),
        new OlsenTZ("-09:00", "Etc/GMT+9"),
        new OlsenTZ("-09:00", "Pacific/Gambier"),
        // UTC-08
        new OlsenTZ("-07:00", "America/Dawson"),
        new OlsenTZ("-07:00", "America/Los_Angeles"),
        new OlsenTZ("-07:00", "US/Pacific"),
        new OlsenTZ("-07:00", "US/Pacific-New"),
        new OlsenTZ("-07:00", "America/Santa_Isabel"),
        new OlsenTZ("-07:00", "America/Tijuana"),
        new OlsenTZ("-07:00", "America/Ensenada"),
        new OlsenTZ("-07:00", "Mexico/BajaNorte"),
        new OlsenTZ("-07:00", "America/Vancouver"),
        new OlsenTZ("-07:00", "Canada/Pacific"),
        new OlsenTZ("-07:00", "America/Whitehorse"),
        new OlsenTZ("-07:00", "Canada/Yukon"),
        new OlsenTZ("-07:00", "Etc/GMT+8"),
        new OlsenTZ("-08:00", "PST8PDT"),
        new OlsenTZ("-07:00", "Pacific/Pitcairn"),
        // UTC-07
        new OlsenTZ("-07:00", "America/Boise"),
        new OlsenTZ("-06:00", "America/Cambridge_Bay"),
        new OlsenTZ("-06:00", "America/Chihuahua"),
        new OlsenTZ("-07:00", "America/Dawson_Creek"),
        new OlsenTZ("-06:00", "America/Denver"),
        new OlsenTZ("-07:00", "America/Shiprock"),
        new OlsenTZ("-07:00", "Navajo"),
        new OlsenTZ("-07:00", "US/Mountain"),
        new OlsenTZ("-06:00", "America/Edmonton"),
        new OlsenTZ("-07:00", "Canada/Mountain"),
        new OlsenTZ("-07:00", "America/Hermosillo"),
        new OlsenTZ("-06:00", "America/Inuvik"),
        new OlsenTZ("-06:00", "America/Mazatlan"),
        new OlsenTZ("-07:00", "Mexico/BajaSur"),
        new OlsenTZ("-06:00", "America/Ojinaga"),
        new OlsenTZ("-07:00", "America/Phoenix"),
        new OlsenTZ("-07:00", "US/Arizona"),
        new OlsenTZ("-06:00", "America/Yellowknife"),
        new OlsenTZ("-07:00", "Etc/GMT+7"),
        new OlsenTZ("-07:00", "MST"),
        new OlsenTZ("-07:00", "MST7MDT"),
        // UTC-06
        new OlsenTZ("-06:00", "America/Bahia_Banderas"),
        new OlsenTZ("-06:00", "America/Belize"),
        new OlsenTZ("-05:00", "America/Cancun"),
        new OlsenTZ("-05:00", "America/Chicago"),
        new OlsenTZ("-06:00", "US/Central"),
        new OlsenTZ("-06:00", "America/Costa_Rica"),
        new OlsenTZ("-06:00", "America/El_Salvador"),
        new OlsenTZ("-06:00", "America/Guatemala"),
        new OlsenTZ("-06:00", "America/Indiana/Knox"),
        new OlsenTZ("-06:00", "America/Knox_IN"),
        new OlsenTZ("-06:00", "US/Indiana-Starke"),
        new OlsenTZ("-06:00", "America/Indiana/Tell_City"),
        new OlsenTZ("-06:00", "America/Managua"),
        new OlsenTZ("-05:00", "America/Matamoros"),
        new OlsenTZ("-06:00", "America/Menominee"),
        new OlsenTZ("-05:00", "America/Merida"),
        new OlsenTZ("-05:00", "America/Mexico_City"),
        new OlsenTZ("-06:00", "Mexico/General"),
        new OlsenTZ("-06:00", "America/Monterrey"),
        new OlsenTZ("-06:00", "America/North_Dakota/Center"),
        new OlsenTZ("-06:00", "America/North_Dakota/New_Salem"),
        new OlsenTZ("-05:00", "America/Rainy_River"),
        new OlsenTZ("-05:00", "America/Rankin_Inlet"),
        new OlsenTZ("-06:00", "America/Regina"),
        new OlsenTZ("-06:00", "Canada/East-Saskatchewan"),
        new OlsenTZ("-06:00", "Canada/Saskatchewan"),
        new OlsenTZ("-06:00", "America/Swift_Current"),
        new OlsenTZ("-06:00", "America/Tegucigalpa"),
        new OlsenTZ("-05:00", "America/Winnipeg"),
        new OlsenTZ("-06:00", "Canada/Central"),
        new OlsenTZ("-06:00", "CST6CDT"),
        new OlsenTZ("-06:00", "Etc/GMT+6"),
        new OlsenTZ("-06:00", "Pacific/Easter"),
        new OlsenTZ("-06:00", "Chile/EasterIsland"),
        // UTC-05
        new OlsenTZ("-06:00", "Pacific/Galapagos"),
        new OlsenTZ("-05:00", "America/Atikokan"),
        new OlsenTZ("-05:00", "America/Coral_Harbour"),
        new OlsenTZ("-05:00", "America/Bogota"),
        new OlsenTZ("-05:00", "America/Cayman"),
        new OlsenTZ("-05:00", "America/Detroit"),
        new OlsenTZ("-05:00", "US/Michigan"),
        new OlsenTZ("-04:00", "America/Grand_Turk"),
        new OlsenTZ("-05:00", "America/Guayaquil"),
        new OlsenTZ("-04:00", "America/Havana"),
        new OlsenTZ("-05:00", "Cuba"),
        new OlsenTZ("-05:00", "America/Indiana/Indianapolis"),
        new OlsenTZ("-05:00", "America/Fort_Wayne"),
        new OlsenTZ("-05:00", "America/Indianapolis"),
        new OlsenTZ("-05:00", "US/East-Indiana"),
        new OlsenTZ("-05:00", "America/Indiana/Marengo"),
        new OlsenTZ("-05:00", "America/Indiana/Petersburg"),
        new OlsenTZ("-05:00", "America/Indiana/Vevay"),
        new OlsenTZ("-05:00", "America/Indiana/Vincennes"),
        new OlsenTZ("-05:00", "America/Indiana/Winamac"),
        new OlsenTZ("-04:00", "America/Iqaluit"),
        new OlsenTZ("-05:00", "America/Jamaica"),
        new OlsenTZ("-05:00", "Jamaica"),
        new OlsenTZ("-05:00", "America/Kentucky/Louisville"),
        new OlsenTZ("-05:00", "America/Louisville"),
        new OlsenTZ("-05:00", "America/Kentucky/Monticello"),
        new OlsenTZ("-05:00", "America/Lima"),
        new OlsenTZ("-05:00", "America/Montreal"),
        new OlsenTZ("-04:00", "America/Nassau"),
        new OlsenTZ("-04:00", "America/New_York"),
        new OlsenTZ("-04:00", "US/Eastern"),
        new OlsenTZ("-04:00", "America/Nipigon"),
        new OlsenTZ("-05:00", "America/Panama"),
        new OlsenTZ("-04:00", "America/Pangnirtung"),
        new OlsenTZ("-04:00", "America/Port-au-Prince"),
        new OlsenTZ("-05:00", "America/Resolute"),
        new OlsenTZ("-04:00", "America/Thunder_Bay"),
        new OlsenTZ("-04:00", "America/Toronto"),
        new OlsenTZ("-05:00", "Canada/Eastern"),
        new OlsenTZ("-05:00", "EST"),
        new OlsenTZ("-05:00", "EST5EDT"),
        new OlsenTZ("-05:00", "Etc/GMT+5"),
        // UTC-04
        new OlsenTZ("-04:00", "America/Caracas"),
        new OlsenTZ("-04:00", "America/Anguilla"),
        new OlsenTZ("-04:00", "America/Antigua"),
        new OlsenTZ("-03:00", "America/Argentina/San_Luis"),
        new OlsenTZ("-04:00", "America/Aruba"),
        new OlsenTZ("-04:00", "America/Asuncion"),
        new OlsenTZ("-04:00", "America/Barbados"),
        new OlsenTZ("-04:00", "America/Blanc-Sablon"),
        new OlsenTZ("-04:00", "America/Boa_Vista"),
        new OlsenTZ("-04:00", "America/Campo_Grande"),
        new OlsenTZ("-04:00", "America/Cuiaba"),
        new OlsenTZ("-04:00", "America/Curacao"),
        new OlsenTZ("-04:00", "America/Dominica"),
        new OlsenTZ("-05:00", "America/Eirunepe"),
        new OlsenTZ("-03:00", "America/Glace_Bay"),
        new OlsenTZ("-03:00", "America/Goose_Bay"),
        new OlsenTZ("-04:00", "America/Grenada"),
        new OlsenTZ("-04:00", "America/Guadeloupe"),
        new OlsenTZ("-04:00", "America/Marigot"),
        new OlsenTZ("-04:00", "America/St_Barthelemy"),
        new OlsenTZ("-04:00", "America/Guyana"),
        new OlsenTZ("-03:00", "America/Halifax"),
        new OlsenTZ("-04:00", "Canada/Atlantic"),
        new OlsenTZ("-04:00", "America/La_Paz"),
        new OlsenTZ("-04:00", "America/Manaus"),
        new OlsenTZ("-04:00", "Brazil/West"),
        new OlsenTZ("-04:00", "America/Martinique"),
        new OlsenTZ("-03:00", "America/Moncton"),
        new OlsenTZ("-04:00", "America/Montserrat"),
        new OlsenTZ("-04:00", "America/Port_of_Spain"),
        new OlsenTZ("-04:00", "America/Porto_Velho"),
        new OlsenTZ("-04:00", "America/Puerto_Rico"),
        new OlsenTZ("-05:00", "America/Rio_Branco"),
        new OlsenTZ("-04:00", "America/Porto_Acre"),
        new OlsenTZ("-04:00", "Brazil/Acre"),
        new OlsenTZ("-04:00", "America/Santiago"),
        new OlsenTZ("-04:00", "Chile/Continental"),
        new OlsenTZ("-04:00", "America/Santo_Domingo"),
        new OlsenTZ("-04:00", "America/St_Kitts"),
        new OlsenTZ("-04:00", "America/St_Lucia"),
        new OlsenTZ("-04:00", "America/St_Thomas"),
        new OlsenTZ("-04:00", "America/Virgin"),
        new OlsenTZ("-04:00", "America/St_Vincent"),
        new OlsenTZ("-03:00", "America/Thule"),
        new OlsenTZ("-04:00", "America/Tortola"),
        new OlsenTZ("-03:00", "Antarctica/Palmer"),
        new OlsenTZ("-03:00", "Atlantic/Bermuda"),
        new OlsenTZ("-03:00", "Atlantic/Stanley"),
        new OlsenTZ("-04:00", "Etc/GMT+4"),
        // UTC-03-30
        new OlsenTZ("-02:30", "America/St_Johns"),
        new OlsenTZ("-03:30", "Canada/Newfoundland"),
        // UTC-03
        new OlsenTZ("-03:00", "America/Araguaina"),
        new OlsenTZ("-03:00", "America/Argentina/Buenos_Aires"),
        new OlsenTZ("-03:00", "America/Buenos_Aires"),
        new OlsenTZ("-03:00", "America/Argentina/Catamarca"),
        new OlsenTZ("-03:00", "America/Argentina/ComodRivadavia"),
        new OlsenTZ("-03:00", "America/Catamarca"),
        new OlsenTZ("-03:00", "America/Argentina/Cordoba"),
        new OlsenTZ("-03:00", "America/Cordoba"),
        new OlsenTZ("-03:00", "America/Rosario"),
        new OlsenTZ("-03:00", "America/Argentina/Jujuy"),
        new OlsenTZ("-03:00", "America/Jujuy"),
        new OlsenTZ("-03:00", "America/Argentina/La_Rioja"),
        new OlsenTZ("-03:00", "America/Argentina/Mendoza"),
        new OlsenTZ("-03:00", "America/Mendoza"),
        new OlsenTZ("-03:00", "America/Argentina/Rio_Gallegos"),
        new OlsenTZ("-03:00", "America/Argentina/Salta"),
        new OlsenTZ("-03:00", "America/Argentina/San_Juan"),
        new OlsenTZ("-03:00", "America/Argentina/Tucuman"),
        new OlsenTZ("-03:00", "America/Argentina/Ushuaia"),
        new OlsenTZ("-03:00", "America/Bahia"),
        new OlsenTZ("-03:00", "America/Belem"),
        new OlsenTZ("-03:00", "America/Cayenne"),
        new OlsenTZ("-03:00", "America/Fortaleza"),
        new OlsenTZ("-03:00", "America/Godthab"),
        new OlsenTZ("-03:00", "America/Maceio"),
        new OlsenTZ("-02:00", "America/Miquelon"),
        new OlsenTZ("-03:00", "America/Montevideo"),
        new OlsenTZ("-03:00", "America/Paramaribo"),
        new OlsenTZ("-03:00", "America/Recife"),
        new OlsenTZ("-03:00", "America/Santarem"),
        new OlsenTZ("-03:00", "America/Sao_Paulo"),
        new OlsenTZ("-03:00", "Brazil/East"),
        new OlsenTZ("-03:00", "Antarctica/Rothera"),
        new OlsenTZ("-03:00", "Etc/GMT+3"),
        // UTC-02
        new OlsenTZ("-02:00", "America/Noronha"),
        new OlsenTZ("-02:00", "Brazil/DeNoronha"),
        new OlsenTZ("-02:00", "Atlantic/South_Georgia"),
        new OlsenTZ("-02:00", "Etc/GMT+2"),
        // UTC-01-00
        new OlsenTZ("-01:00", "America/Scoresbysund"),
        // UTC+00-00
        new OlsenTZ("+00:00", "Atlantic/Azores"),
        new OlsenTZ("-01:00", "Atlantic/Cape_Verde"),
        new OlsenTZ("-01:00", "Etc/GMT+1"),
        // UTC+00-00
        new OlsenTZ("+00:00", "Africa/Abidjan"),
        new OlsenTZ("+00:00", "Africa/Accra"),
        new OlsenTZ("+00:00", "Africa/Bamako"),
        new OlsenTZ("+00:00", "Africa/Timbuktu"),
        new OlsenTZ("+00:00", "Africa/Banjul"),
        new OlsenTZ("+00:00", "Africa/Bissau"),
        new OlsenTZ("+00:00", "Africa/Casablanca"),
        new OlsenTZ("+00:00", "Africa/Conakry"),
        new OlsenTZ("+00:00", "Africa/Dakar"),
        new OlsenTZ("+01:00", "Africa/El_Aaiun"),
        new OlsenTZ("+00:00", "Africa/Freetown"),
        new OlsenTZ("+00:00", "Africa/Lome"),
        new OlsenTZ("+00:00", "Africa/Monrovia"),
        new OlsenTZ("+00:00", "Africa/Nouakchott"),
        new OlsenTZ("+00:00", "Africa/Ouagadougou"),
        new OlsenTZ("+00:00", "Africa/Sao_Tome"),
        new OlsenTZ("+00:00", "America/Danmarkshavn"),
        new OlsenTZ("+01:00", "Atlantic/Canary"),
        new OlsenTZ("+00:00", "Atlantic/Faroe"),
        new OlsenTZ("+00:00", "Atlantic/Faeroe"),
        new OlsenTZ("+00:00", "Atlantic/Madeira"),
        new OlsenTZ("+00:00", "Atlantic/Reykjavik"),
        new OlsenTZ("+00:00", "Iceland"),
        new OlsenTZ("+00:00", "Atlantic/St_Helena"),
        new OlsenTZ("+00:00", "Etc/GMT"),
        new OlsenTZ("+00:00", "Etc/GMT+0"),
        new OlsenTZ("+00:00", "Etc/GMT-0"),
        new OlsenTZ("+00:00", "Etc/GMT0"),
        new OlsenTZ("+00:00", "Etc/Greenwich"),
        new OlsenTZ("+00:00", "GMT"),
        new OlsenTZ("+00:00", "GMT+0"),
        new OlsenTZ("+00:00", "GMT-0"),
        new OlsenTZ("+00:00", "GMT0"),
        new OlsenTZ("+00:00", "Greenwich"),
        new OlsenTZ("+00:00", "Etc/UCT"),
        new OlsenTZ("+00:00", "UCT"),
        new OlsenTZ("+00:00", "Etc/UTC"),
        new OlsenTZ("+00:00", "Etc/Universal"),
        new OlsenTZ("+00:00", "Etc/Zulu"),
        new OlsenTZ("+00:00", "Universal"),
        new OlsenTZ("+00:00", "Zulu"),
        new OlsenTZ("+01:00", "Europe/Dublin"),
        new OlsenTZ("+01:00", "Eire"),
        new OlsenTZ("+01:00", "Europe/Lisbon"),
        new OlsenTZ("+01:00", "Portugal"),
        new OlsenTZ("+01:00", "Europe/London"),
        new OlsenTZ("+01:00", "Europe/Belfast"),
        new OlsenTZ("+01:00", "Europe/Guernsey"),
        new OlsenTZ("+01:00", "Europe/Isle_of_Man"),
        new OlsenTZ("+01:00", "Europe/Jersey"),
        new OlsenTZ("+01:00", "GB"),
        new OlsenTZ("+01:00", "GB-Eire"),
        new OlsenTZ("+00:00", "UTC"),
        new OlsenTZ("+00:00", "WET"),
        // UTC+01
        new OlsenTZ("+01:00", "Africa/Algiers"),
        new OlsenTZ("+01:00", "Africa/Bangui"),
        new OlsenTZ("+01:00", "Africa/Brazzaville"),
        new OlsenTZ("+01:00", "Africa/Ceuta"),
        new OlsenTZ("+01:00", "Africa/Douala"),
        new OlsenTZ("+01:00", "Africa/Kinshasa"),
        new OlsenTZ("+01:00", "Africa/Lagos"),
        new OlsenTZ("+01:00", "Africa/Libreville"),
        new OlsenTZ("+01:00", "Africa/Luanda"),
        new OlsenTZ("+01:00", "Africa/Malabo"),
        new OlsenTZ("+01:00", "Africa/Ndjamena"),
        new OlsenTZ("+01:00", "Africa/Niamey"),
        new OlsenTZ("+01:00", "Africa/Porto-Novo"),
        new OlsenTZ("+01:00", "Africa/Tunis"),
        new OlsenTZ("+01:00", "Africa/Windhoek"),
        // UTC+02
        new OlsenTZ("+02:00", "CET"),
        new OlsenTZ("+02:00", "Etc/GMT-1"),
        new OlsenTZ("+02:00", "Europe/Amsterdam"),
        new OlsenTZ("+02:00", "Europe/Andorra"),
        new OlsenTZ("+02:00", "Europe/Belgrade"),
        new OlsenTZ("+02:00", "Europe/Ljubljana"),
        new OlsenTZ("+02:00", "Europe/Podgorica"),
        new OlsenTZ("+02:00", "Europe/Sarajevo"),
        new OlsenTZ("+02:00", "Europe/Skopje"),
        new OlsenTZ("+02:00", "Europe/Zagreb"),
        new OlsenTZ("+02:00", "Europe/Berlin"),
        new OlsenTZ("+02:00", "Europe/Brussels"),
        new OlsenTZ("+02:00", "Europe/Budapest"),
        new OlsenTZ("+02:00", "Europe/Copenhagen"),
        new OlsenTZ("+02:00", "Europe/Gibraltar"),
        new OlsenTZ("+02:00", "Europe/Luxembourg"),
        new OlsenTZ("+02:00", "Europe/Madrid"),
        new OlsenTZ("+02:00", "Europe/Malta"),
        new OlsenTZ("+02:00", "Europe/Monaco"),
        new OlsenTZ("+02:00", "Europe/Oslo"),
        new OlsenTZ("+02:00", "Arctic/Longyearbyen"),
        new OlsenTZ("+02:00", "Atlantic/Jan_Mayen"),
        new OlsenTZ("+02:00", "Europe/Paris"),
        new OlsenTZ("+02:00", "Europe/Prague"),
        new OlsenTZ("+02:00", "Europe/Bratislava"),
        new OlsenTZ("+02:00", "Europe/Rome"),
        new OlsenTZ("+02:00", "Europe/San_Marino"),
        new OlsenTZ("+02:00", "Europe/Vatican"),
        new OlsenTZ("+02:00", "Europe/Stockholm"),
        new OlsenTZ("+02:00", "Europe/Tirane"),
        new OlsenTZ("+02:00", "Europe/Vaduz"),
        new OlsenTZ("+02:00", "Europe/Vienna"),
        new OlsenTZ("+02:00", "Europe/Warsaw"),
        new OlsenTZ("+02:00", "Poland"),
        new OlsenTZ("+02:00", "Europe/Zurich"),
        new OlsenTZ("+02:00", "MET"),
        new OlsenTZ("+02:00", "Africa/Blantyre"),
        new OlsenTZ("+02:00", "Africa/Bujumbura"),
        new OlsenTZ("+02:00", "Africa/Cairo"),
        new OlsenTZ("+02:00", "Egypt"),
        new OlsenTZ("+02:00", "Africa/Gaborone"),
        new OlsenTZ("+02:00", "Africa/Harare"),
        new OlsenTZ("+02:00", "Africa/Johannesburg"),
        new OlsenTZ("+02:00", "Africa/Kigali"),
        new OlsenTZ("+02:00", "Africa/Lubumbashi"),
        new OlsenTZ("+02:00", "Africa/Lusaka"),
        new OlsenTZ("+02:00", "Africa/Maputo"),
        new OlsenTZ("+02:00", "Africa/Maseru"),
        new OlsenTZ("+02:00", "Africa/Mbabane"),
        new OlsenTZ("+02:00", "Africa/Tripoli"),
        new OlsenTZ("+02:00", "Libya"),
        new OlsenTZ("+03:00", "Asia/Amman"),
        new OlsenTZ("+03:00", "Asia/Beirut"),
        new OlsenTZ("+03:00", "Asia/Damascus"),
        new OlsenTZ("+03:00", "Asia/Gaza"),
        new OlsenTZ("+03:00", "Asia/Jerusalem"),
        new OlsenTZ("+02:00", "Asia/Tel_Aviv"),
        new OlsenTZ("+02:00", "Israel"),
        new OlsenTZ("+03:00", "Asia/Nicosia"),
        new OlsenTZ("+03:00", "Europe/Nicosia"),
        new OlsenTZ("+02:00", "EET"),
        new OlsenTZ("+02:00", "Etc/GMT-2"),
        new OlsenTZ("+03:00", "Europe/Athens"),
        new OlsenTZ("+03:00", "Europe/Bucharest"),
        new OlsenTZ("+03:00", "Europe/Chisinau"),
        new OlsenTZ("+02:00", "Europe/Tiraspol"),
        new OlsenTZ("+03:00", "Europe/Helsinki"),
        new OlsenTZ("+03:00", "Europe/Mariehamn"),
        new OlsenTZ("+03:00", "Europe/Istanbul"),
        new OlsenTZ("+03:00", "Asia/Istanbul"),
        new OlsenTZ("+03:00", "Turkey"),
        new OlsenTZ("+02:00", "Europe/Kaliningrad"),
        new OlsenTZ("+02:00", "Europe/Kiev"),
        new OlsenTZ("+03:00", "Europe/Minsk"),
        new OlsenTZ("+03:00", "Europe/Riga"),
        new OlsenTZ("+03:00", "Europe/Simferopol"),
        new OlsenTZ("+03:00", "Europe/Sofia"),
        new OlsenTZ("+03:00", "Europe/Tallinn"),
        new OlsenTZ("+03:00", "Europe/Uzhgorod"),
        new OlsenTZ("+03:00", "Europe/Vilnius"),
        new OlsenTZ("+03:00", "Europe/Zaporozhye"),
        new OlsenTZ("+03:00", "Africa/Addis_Ababa"),
        new OlsenTZ("+03:00", "Africa/Asmara"),
        new OlsenTZ("+03:00", "Africa/Asmera"),
        new OlsenTZ("+03:00", "Africa/Dar_es_Salaam"),
        new OlsenTZ("+03:00", "Africa/Djibouti"),
        new OlsenTZ("+03:00", "Africa/Kampala"),
        new OlsenTZ("+03:00", "Africa/Khartoum"),
        new OlsenTZ("+03:00", "Africa/Mogadishu"),
        new OlsenTZ("+03:00", "Africa/Nairobi"),
        new OlsenTZ("+03:00", "Antarctica/Syowa"),
        new OlsenTZ("+03:00", "Asia/Aden"),
        new OlsenTZ("+03:00", "Asia/Baghdad"),
        new OlsenTZ("+03:00", "Asia/Bahrain"),
        new OlsenTZ("+03:00", "Asia/Kuwait"),
        new OlsenTZ("+03:00", "Asia/Qatar"),
        new OlsenTZ("+03:00", "Asia/Riyadh"),
        new OlsenTZ("+03:00", "Etc/GMT-3"),
        new OlsenTZ("+03:00", "Europe/Moscow"),
        new OlsenTZ("+03:00", "W-SU"),
        new OlsenTZ("+04:00", "Europe/Samara"),
        new OlsenTZ("+03:00", "Europe/Volgograd"),
        new OlsenTZ("+03:00", "Indian/Antananarivo"),
        new OlsenTZ("+03:00", "Indian/Comoro"),
        new OlsenTZ("+03:00", "Indian/Mayotte"),
        // UTC+04-00
        new OlsenTZ("+04:30", "Asia/Tehran"),
        new OlsenTZ("+04:30", "Iran"),
        new OlsenTZ("+04:00", "Asia/Baku"),
        new OlsenTZ("+04:00", "Asia/Dubai"),
        new OlsenTZ("+04:00", "Asia/Muscat"),
        new OlsenTZ("+04:00", "Asia/Tbilisi"),
        new OlsenTZ("+04:00", "Asia/Yerevan"),
        new OlsenTZ("+04:00", "Etc/GMT-4"),
        new OlsenTZ("+04:00", "Indian/Mahe"),
        new OlsenTZ("+04:00", "Indian/Mauritius"),
        new OlsenTZ("+04:00", "Indian/Reunion"),
        // UTC+04-30
        new OlsenTZ("+04:30", "Asia/Kabul"),
        // UTC+05-00
        new OlsenTZ("+05:00", "Antarctica/Mawson"),
        new OlsenTZ("+05:00", "Asia/Aqtau"),
        new OlsenTZ("+05:00", "Asia/Aqtobe"),
        new OlsenTZ("+05:00", "Asia/Ashgabat"),
        new OlsenTZ("+05:00", "Asia/Ashkhabad"),
        new OlsenTZ("+05:00", "Asia/Dushanbe"),
        new OlsenTZ("+05:00", "Asia/Karachi"),
        new OlsenTZ("+05:00", "Asia/Oral"),
        new OlsenTZ("+05:00", "Asia/Samarkand"),
        new OlsenTZ("+05:00", "Asia/Tashkent"),
        new OlsenTZ("+05:00", "Asia/Yekaterinburg"),
        new OlsenTZ("+05:00", "Etc/GMT-5"),
        new OlsenTZ("+05:00", "Indian/Kerguelen"),
        new OlsenTZ("+05:00", "Indian/Maldives"),
        // UTC+05-30
        new OlsenTZ("+05:30", "Asia/Colombo"),
        new OlsenTZ("+05:30", "Asia/Kolkata"),
        new OlsenTZ("+05:30", "Asia/Calcutta"),
        //UTC+05-45
        new OlsenTZ("+05:45", "Asia/Kathmandu"),
        new OlsenTZ("+05:45", "Asia/Katmandu"),
        // UTC+06-00
        new OlsenTZ("+06:00", "Antarctica/Vostok"),
        new OlsenTZ("+06:00", "Asia/Almaty"),
        new OlsenTZ("+06:00", "Asia/Bishkek"),
        new OlsenTZ("+06:00", "Asia/Dhaka"),
        new OlsenTZ("+06:00", "Asia/Dacca"),
        new OlsenTZ("+06:00", "Asia/Novokuznetsk"),
        new OlsenTZ("+07:00", "Asia/Novosibirsk"),
        new OlsenTZ("+06:00", "Asia/Omsk"),
        new OlsenTZ("+06:00", "Asia/Qyzylorda"),
        new OlsenTZ("+06:00", "Asia/Thimphu"),
        new OlsenTZ("+06:00", "Asia/Thimbu"),
        new OlsenTZ("+06:00", "Etc/GMT-6"),
        new OlsenTZ("+06:00", "Indian/Chagos"),
        // UTC+06-30
        new OlsenTZ("+06:30", "Asia/Rangoon"),
        new OlsenTZ("+06:30", "Indian/Cocos"),
        // UTC+07-00
        new OlsenTZ("+07:00", "Antarctica/Davis"),
        new OlsenTZ("+07:00", "Asia/Bangkok"),
        new OlsenTZ("+07:00", "Asia/Ho_Chi_Minh"),
        new OlsenTZ("+07:00", "Asia/Saigon"),
        new OlsenTZ("+07:00", "Asia/Hovd"),
        new OlsenTZ("+07:00", "Asia/Jakarta"),
        new OlsenTZ("+07:00", "Asia/Krasnoyarsk"),
        new OlsenTZ("+07:00", "Asia/Phnom_Penh"),
        new OlsenTZ("+07:00", "Asia/Pontianak"),
        new OlsenTZ("+07:00", "Asia/Vientiane"),
        new OlsenTZ("+07:00", "Etc/GMT-7"),
        new OlsenTZ("+07:00", "Indian/Christmas"),
        // UTC+08-00
        new OlsenTZ("+11:00", "Antarctica/Casey"),
        new OlsenTZ("+08:00", "Asia/Brunei"),
        new OlsenTZ("+08:00", "Asia/Choibalsan"),
        new OlsenTZ("+08:00", "Asia/Chongqing"),
        new OlsenTZ("+08:00", "Asia/Chungking"),
        new OlsenTZ("+08:00", "Asia/Harbin"),
        new OlsenTZ("+08:00", "Asia/Hong_Kong"),
        new OlsenTZ("+08:00", "Hongkong"),
        new OlsenTZ("+08:00", "Asia/Irkutsk"),
        new OlsenTZ("+08:00", "Asia/Kashgar"),
        new OlsenTZ("+08:00", "Asia/Kuala_Lumpur"),
        new OlsenTZ("+08:00", "Asia/Kuching"),
        new OlsenTZ("+08:00", "Asia/Macau"),
        new OlsenTZ("+08:00", "Asia/Macao"),
        new OlsenTZ("+08:00", "Asia/Makassar"),
        new OlsenTZ("+08:00", "Asia/Ujung_Pandang"),
        new OlsenTZ("+08:00", "Asia/Manila"),
        new OlsenTZ("+08:00", "Asia/Shanghai"),
        new OlsenTZ("+08:00", "PRC"),
        new OlsenTZ("+08:00", "Asia/Singapore"),
        new OlsenTZ("+08:00", "Singapore"),
        new OlsenTZ("+08:00", "Asia/Taipei"),
        new OlsenTZ("+08:00", "ROC"),
        new OlsenTZ("+08:00", "Asia/Ulaanbaatar"),
        new OlsenTZ("+08:00", "Asia/Ulan_Bator"),
        new OlsenTZ("+08:00", "Asia/Urumqi"),
        new OlsenTZ("+08:00", "Australia/Perth"),
        new OlsenTZ("+08:00", "Australia/West"),
        new OlsenTZ("+08:00", "Etc/GMT-8"),
        // UTC+08-45
        new OlsenTZ("+08:45", "Australia/Eucla"),
        // UTC+09-00
        new OlsenTZ("+09:00", "Asia/Dili"),
        new OlsenTZ("+09:00", "Asia/Jayapura"),
        // UTC+08-30
        new OlsenTZ("+08:30", "Asia/Pyongyang"),
        // UTC+09-00
        new OlsenTZ("+09:00", "Asia/Seoul"),
        new OlsenTZ("+09:00", "ROK"),
        new OlsenTZ("+09:00", "Asia/Tokyo"),
        new OlsenTZ("+09:00", "Japan"),
        new OlsenTZ("+09:00", "Asia/Yakutsk"),
        new OlsenTZ("+09:00", "Etc/GMT-9"),
        new OlsenTZ("+09:00", "Pacific/Palau"),
        // UTC+09-30
        new OlsenTZ("+09:30", "Australia/Adelaide"),
        new OlsenTZ("+09:30", "Australia/South"),
        new OlsenTZ("+09:30", "Australia/Broken_Hill"),
        new OlsenTZ("+09:30", "Australia/Yancowinna"),
        new OlsenTZ("+09:30", "Australia/Darwin"),
        new OlsenTZ("+09:30", "Australia/North"),
        // UTC+10-00
        new OlsenTZ("+10:00", "Antarctica/DumontDUrville"),
        new OlsenTZ("+11:00", "Asia/Sakhalin"),
        new OlsenTZ("+10:00", "Asia/Vladivostok"),
        new OlsenTZ("+10:00", "Australia/Brisbane"),
        new OlsenTZ("+10:00", "Australia/Queensland"),
        new OlsenTZ("+10:00", "Australia/Currie"),
        new OlsenTZ("+10:00", "Australia/Hobart"),
        new OlsenTZ("+10:00", "Australia/Tasmania"),
        new OlsenTZ("+10:00", "Australia/Lindeman"),
        new OlsenTZ("+10:00", "Australia/Melbourne"),
        new OlsenTZ("+10:00", "Australia/Victoria"),
        new OlsenTZ("+10:00", "Australia/Sydney"),
        new OlsenTZ("+10:00", "Australia/ACT"),
        new OlsenTZ("+10:00", "Australia/Canberra"),
        new OlsenTZ("+10:00", "Australia/NSW"),
        new OlsenTZ("+10:00", "Etc/GMT-10"),
        new OlsenTZ("+10:00", "Pacific/Chuuk"),
        new OlsenTZ("+10:00", "Pacific/Truk"),
        new OlsenTZ("+10:00", "Pacific/Yap"),
        new OlsenTZ("+10:00", "Pacific/Guam"),
        new OlsenTZ("+10:00", "Pacific/Port_Moresby"),
        new OlsenTZ("+10:00", "Pacific/Saipan"),
        // UTC+10-30
        new OlsenTZ("+10:30", "Australia/Lord_Howe"),
        new OlsenTZ("+10:30", "Australia/LHI"),
        // UTC+11-00
        new OlsenTZ("+11:00", "Antarctica/Macquarie"),
        // UTC+12-00
        new OlsenTZ("+12:00", "Asia/Anadyr"),
        new OlsenTZ("+12:00", "Asia/Kamchatka"),
        // UTC+11-00
        new OlsenTZ("+11:00", "Asia/Magadan"),
        new OlsenTZ("+11:00", "Etc/GMT-11"),
        new OlsenTZ("+11:00", "Pacific/Efate"),
        new OlsenTZ("+11:00", "Pacific/Guadalcanal"),
        new OlsenTZ("+11:00", "Pacific/Kosrae"),
        new OlsenTZ("+11:00", "Pacific/Noumea"),
        new OlsenTZ("+11:00", "Pacific/Pohnpei"),
        new OlsenTZ("+11:00", "Pacific/Ponape"),
        new OlsenTZ("+11:00", "Pacific/Norfolk"),
        // UTC+12-00
        new OlsenTZ("+12:00", "Antarctica/McMurdo"),
        new OlsenTZ("+12:00", "Antarctica/South_Pole"),
        new OlsenTZ("+12:00", "Etc/GMT-12"),
        new OlsenTZ("+12:00", "Pacific/Auckland"),
        new OlsenTZ("+12:00", "NZ"),
        new OlsenTZ("+12:00", "Pacific/Fiji"),
        new OlsenTZ("+12:00", "Pacific/Funafuti"),
        new OlsenTZ("+12:00", "Pacific/Kwajalein"),
        new OlsenTZ("+12:00", "Kwajalein"),
        new OlsenTZ("+12:00", "Pacific/Majuro"),
        new OlsenTZ("+12:00", "Pacific/Nauru"),
        new OlsenTZ("+12:00", "Pacific/Tarawa"),
        new OlsenTZ("+12:00", "Pacific/Wake"),
        new OlsenTZ("+12:00", "Pacific/Wallis"),
        // UTC+12-45
        new OlsenTZ("+12:45", "Pacific/Chatham"),
        new OlsenTZ("+12:45", "NZ-CHAT"),
        // UTC+13-00
        new OlsenTZ("+13:00", "Etc/GMT-13"),
        new OlsenTZ("+13:00", "Pacific/Enderbury"),
        new OlsenTZ("+13:00", "Pacific/Tongatapu"),
        new OlsenTZ("+13:00", "Pacific/Apia"),
        new OlsenTZ("+13:00", "Pacific/Fakaofo"),
        // UTC+14-00
        new OlsenTZ("+14:00", "Etc/GMT-14"),
        new OlsenTZ("+14:00", "Pacific/Kiritimati"),
    };

    /**
     * Cached array built by getTable, with the same length and order as table. It is null until
     * the first call to getTable.
     */
    private static OlsenTZ[] ctable;
    /**
     * The day number ctable was built for. -1 cannot equal a day number computed from a clock past
     * the epoch, so together with the null check the first call always builds the array.
     */
    private static long ctableday = -1;

    /**
     * Return a table containing the currently valid time offsets for all of the
     * Olsen time zones.
     *
     * @return the offset table, rebuilt at most once per day
     */
    public static OlsenTZ[] getTable() {
        // Read once, so the day check and every zone's offset during a rebuild all refer to the
        // same instant.
        long now = System.currentTimeMillis();
        // Integer division of the epoch milliseconds by JulianDateTime.MS_PER_DAY gives a whole
        // day count. Any two instants with the same quotient share one cached array, and the cache
        // turns over only when that quotient changes.
        long today = now / JulianDateTime.MS_PER_DAY;

        // Rebuilds on the first call or when the day number has moved on; within the same day the
        // cached array is returned without touching TimeZone at all. A daylight saving change that
        // happens partway through a day therefore does not show up until the day number changes.
        if (ctable == null || today != ctableday) {
            // Recorded before the loop fills the new array. The loop has no early exit, so the
            // recorded day and the array contents match once it finishes.
            ctableday = today;
            // A fresh array on every rebuild. An array handed out on an earlier day keeps its old
            // contents instead of being overwritten in place.
            ctable = new OlsenTZ[table.length];

            // Replace the hardcoded offsets with the ones the system reports
            // for the current moment.
            //
            for (int i = 0; i < table.length; i++) {
                // TimeZone.getTimeZone returns the GMT zone for an ID it does not recognise. Such
                // an entry therefore ends up with a zero offset instead of causing a failure.
                TimeZone tz = TimeZone.getTimeZone(table[i].code);
                // getOffset(now) gives the total offset in milliseconds at this instant, meaning
                // the raw offset plus any daylight saving. It is negative for zones behind UTC.
                int ms = tz.getOffset(now);
                // Integer division truncates toward zero, so -9000000 ms (-2:30) gives -2 hours,
                // not -3. For a negative offset the sign is therefore carried by both the hours
                // and the minutes.
                int hours = (int)(ms / JulianDateTime.MS_PER_HOUR);
                // The remainder keeps the sign of ms: -9000000 ms leaves -1800000 and gives -30
                // minutes, while +20700000 ms gives 5 hours and 45 minutes.
                int minutes = (int)((ms % JulianDateTime.MS_PER_HOUR) / JulianDateTime.MS_PER_MINUTE);
                // Absolute values are formatted so that the sign is added exactly once below. -2
                // and -30 become "02:30", 5 and 45 become "05:45", and zero becomes "00:00".
                String offset = String.format("%02d:%02d", Math.abs(hours), Math.abs(minutes));
                // The sign comes from ms itself, not from hours, so an offset of -30 minutes,
                // where hours is 0, still gets its "-". Zero falls through both branches and stays
                // unsigned as "00:00", unlike the "+00:00" in the hardcoded table and in
                // getTimeOffset's default.
                if (ms > 0)
                    offset = "+" + offset; // positive offsets get a leading "+"
                else if (ms < 0)
                    offset = "-" + offset;
                // The code string is reused from the fixed entry, so index i names the same ID in
                // both arrays. The fixed entry itself is left unchanged, which is why
                // getTimeOffset keeps returning the hand-written value.
                ctable[i] = new OlsenTZ(offset, table[i].code);
            }
        }

        // Callers receive the cached array itself. Until the next rebuild every caller shares it,
        // and a write into it by one caller is seen by later callers that day.
        return ctable;
    }

    // Pass a case insensitive Olsen time zone code and get back the
    // hardcoded time offset (rough conversion).
    //
    public static String getTimeOffset(String code) {
        int i;

        // Linear scan in table order, in which the first entry whose code matches wins. When no
        // entry matches, including a null code, the loop ends and the caller gets "+00:00", the
        // same string as a genuine zero-offset zone, so a miss cannot be told apart from UTC by
        // the result alone.
        for (i = 0; i < table.length; i++) {
            // Uses OlsenTZ.equals(String), so the match ignores case. Any caller-supplied spelling
            // of an ID in the table, such as "europe/london", finds its entry.
            if (table[i].equals(code)) {
                // The hand-written offset, not the live one from getTable, so "Europe/Paris"
                // yields "+02:00" whatever the date. It also does not depend on the daily cache.
                String data = table[i].offset;
                // Logs each successful lookup at debug level with the offset found and the code
                // exactly as the caller passed it. Misses are not logged, because they leave the
                // loop without reaching this line.
                Log.d("XXX", "Got " + data + " for " + code);
                return data;
            }
        }

        // Default.
        return "+00:00";
    }
}
