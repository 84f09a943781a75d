package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fixed tables the address matching reads: each full direction or street type, in lower case,
 * mapped to its postal abbreviation. Also the axis labels of the statistics charts.
 */
public class LookupTables {
    public static final Map<String, String> directionAbbreviations = new LinkedHashMap<>();
    public static final Map<String, String> streetTypeAbbreviations = new LinkedHashMap<>();

    /** Hour of the day labels, indexed by Calendar.HOUR_OF_DAY. */
    public static final String[] hours = {"12am", "1am", "2am", "3am", "4am", "5am", "6am", "7am", "8am",
            "9am", "10am", "11am", "12pm", "1pm", "2pm", "3pm", "4pm", "5pm", "6pm", "7pm", "8pm", "9pm",
            "10pm", "11pm"};
    /** Days of the week, Monday first. */
    public static final String[] weekdays = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    /** Dispatch sizes: 1, 2, 3, and 4 or more orders taken at once. */
    public static final String[] categories = {"Singles", "Doubles", "Triples", "Other"};
    /** Tip percentage buckets: below 5.5%, then steps of 3 points up to 20.5% and above. */
    public static final String[] tipRanges = {"0-5%", "6-8%", "9-11%", "12-14%", "15-17%", "18-20%", ">20%"};

    static {
        // These are pairs of a full name then its abbreviation, read two at a time, so the array
        // needs an even length. Compound directions come first, and the LinkedHashMap keeps that
        // order for any code iterating it.
        String[] directions = {"northeast", "ne", "northwest", "nw", "southeast", "se", "southwest", "sw",
                "north", "n", "south", "s", "east", "e", "west", "w"};
        for (int i = 0; i < directions.length; i += 2) {
            directionAbbreviations.put(directions[i], directions[i + 1]);
        }

        // This uses the same pair layout as directions. "way" has no shorter form, so it maps to
        // itself and still counts as a street type.
        String[] streetTypes = {"avenue", "ave", "boulevard", "blvd", "circle", "cir", "court", "ct",
                "drive", "dr", "expressway", "expy", "freeway", "fwy", "highway", "hwy", "lane", "ln",
                "parkway", "pkwy", "place", "pl", "road", "rd", "square", "sq", "street", "st",
                "terrace", "ter", "trail", "trl", "way", "way"};
        for (int i = 0; i < streetTypes.length; i += 2) {
            streetTypeAbbreviations.put(streetTypes[i], streetTypes[i + 1]);
        }
    }
}
