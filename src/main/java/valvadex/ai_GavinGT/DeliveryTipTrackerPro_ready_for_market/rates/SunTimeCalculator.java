package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.rates;

import android.location.Location;

import com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator;
import com.luckycatlabs.sunrisesunset.Zenith;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Sunrise and sunset at a location, for the date of a given calendar, with the sun's zenith angle
 * given as a Zenith. The computation is done by the SunriseSunsetCalculator library.
 */
public class SunTimeCalculator {
    private final SolarEventCalculator calculator;

    public SunTimeCalculator(Location location, TimeZone timeZone) {
        // The library's own Location type, fully qualified because its name clashes with
        // android.location.Location. Results are in the time zone given here.
        calculator = new SolarEventCalculator(new com.luckycatlabs.sunrisesunset.dto.Location(
                location.getLatitude(), location.getLongitude()), timeZone);
    }

    /**
     * Only the calendar's date is used. The returned time is in the constructor's time zone.
     */
    public Calendar getSunriseCalendar(Zenith zenith, Calendar date) {
        return calculator.computeSunriseCalendar(zenith, date);
    }

    public Calendar getSunsetCalendar(Zenith zenith, Calendar date) {
        return calculator.computeSunsetCalendar(zenith, date);
    }
}
