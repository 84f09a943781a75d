package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fixed tables the address matching reads: each full direction or street type, in lower case,
 * mapped to its postal abbreviation.
 */
public class LookupTables {
    public static final Map<String, String> directionAbbreviations = new LinkedHashMap<>();
    public static final Map<String, String> streetTypeAbbreviations = new LinkedHashMap<>();

    static {
        String[] directions = {"northeast", "ne", "northwest", "nw", "southeast", "se", "southwest", "sw",
                "north", "n", "south", "s", "east", "e", "west", "w"};
        for (int i = 0; i < directions.length; i += 2) {
            directionAbbreviations.put(directions[i], directions[i + 1]);
        }

        String[] streetTypes = {"avenue", "ave", "boulevard", "blvd", "circle", "cir", "court", "ct",
                "drive", "dr", "expressway", "expy", "freeway", "fwy", "highway", "hwy", "lane", "ln",
                "parkway", "pkwy", "place", "pl", "road", "rd", "square", "sq", "street", "st",
                "terrace", "ter", "trail", "trl", "way", "way"};
        for (int i = 0; i < streetTypes.length; i += 2) {
            streetTypeAbbreviations.put(streetTypes[i], streetTypes[i + 1]);
        }
    }
}
