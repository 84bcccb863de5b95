package com.android.calendar;

import com.pripla.gemagenda.R;

/**
 * Flags of the countries whose public holidays can be shown (HolidayLoader), by ISO 3166 alpha-3
 * code, as holiday events and the holiday settings show them.
 */
public class CountryFlag {

    /**
     * CODES and FLAGS are parallel: entry i of one belongs to entry i of the other, so add or
     * remove in both at the same index. Lookup is linear, so order matters only for the pairing.
     */
    private static final String[] CODES = {
            "AUS", "AUT", "BEL", "BIH", "BRA", "CAN", "COL", "HRV", "CZE", "DNK",
            "GBR", "EST", "FIN", "FRA", "DEU", "GRC", "HUN", "ISL", "IRL", "ITA",
            "JPN", "LVA", "LTU", "LUX", "MKD", "MEX", "NLD", "NZL", "NOR", "POL",
            "PRT", "ROU", "RUS", "SRB", "SVK", "SVN", "ZAF", "SWE", "UKR", "USA"};
    private static final int[] FLAGS = {
            R.drawable.flag_aus, R.drawable.flag_aut, R.drawable.flag_bel, R.drawable.flag_bih,
            R.drawable.flag_bra, R.drawable.flag_can, R.drawable.flag_col, R.drawable.flag_hrv,
            R.drawable.flag_cze, R.drawable.flag_dnk, R.drawable.flag_gbr, R.drawable.flag_est,
            R.drawable.flag_fin, R.drawable.flag_fra, R.drawable.flag_deu, R.drawable.flag_grc,
            R.drawable.flag_hun, R.drawable.flag_isl, R.drawable.flag_irl, R.drawable.flag_ita,
            R.drawable.flag_jpn, R.drawable.flag_lva, R.drawable.flag_ltu, R.drawable.flag_lux,
            R.drawable.flag_mkd, R.drawable.flag_mex, R.drawable.flag_nld, R.drawable.flag_nzl,
            R.drawable.flag_nor, R.drawable.flag_pol, R.drawable.flag_prt, R.drawable.flag_rou,
            R.drawable.flag_rus, R.drawable.flag_srb, R.drawable.flag_svk, R.drawable.flag_svn,
            R.drawable.flag_zaf, R.drawable.flag_swe, R.drawable.flag_ukr, R.drawable.flag_usa};

    /** The flag drawable of the country with this upper-case code, or -1 when there is none. */
    public static int fromCode(String code) {
        for (int i = 0; i < CODES.length; i++) {
            // Case-sensitive match; a null code matches nothing and yields -1.
            if (CODES[i].equals(code)) {
                return FLAGS[i];
            }
        }
        // Callers must check for -1 before using the result as a drawable.
        return -1;
    }
}
