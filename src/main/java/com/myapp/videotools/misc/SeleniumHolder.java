/*
 * Loads a configured listing page with a headless HtmlUnit driver, selects each teaser article and
 * turns it into a Broadcast by reading its title, link, image, channel, air date, description,
 * availability and duration. Articles that fail to parse are printed to stderr and become null
 * entries, so the returned list keeps one slot per article. Durations are turned into seconds by a
 * regex. The first fetch switches off HtmlUnit and HttpClient logging and records this in a static
 * flag. A separate method loads one Google search page per broadcast title.
 */
package com.myapp.videotools.misc;

import static java.util.stream.Collectors.toList;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.DateTimeException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;

/**
 * Holds the code that depends on Selenium and HtmlUnit.
 */
public class SeleniumHolder {

    /**
     * Property key that fetchAllBroadcasts looks up in Configuration to get the URL of the page it
     * loads.
     */
    public static final String TVTHEK_URL_PROPKEY = "com.myapp.videotools.TVTHEK_URL";

    /**
     * Captures two numbers and a unit, dropping one optional leading zero from each number: "01:30
     * Std" gives groups 1, 30 and Std.
     */
    private static final Pattern DURATION_REGEX = Pattern.compile("0?([0-9]+):0?([0-9]+)\\s*(Std|Min)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Static, so it is shared by all instances and the loggers are reconfigured only on the first
     * fetch.
     */
    private static boolean mutedLoggers = false;

    /**
     * Experimental: For each broadcast use the title to perform a Google search
     * restricted to imdb.com.
     *
     * @param broadcasts the broadcasts whose titles are looked up
     */
    public void tryImdbLookup(List<Broadcast> broadcasts) {
        broadcasts.forEach((bc) -> {
            // A new driver is created for every broadcast and is quit after its search.
            HtmlUnitDriver driver = new HtmlUnitDriver();
            String title = bc.getTitle();

            String url = "https://www.google.com/search?q=";
            try {
                // Form encoding turns spaces in the title into '+', which matches how the '+'
                // before the site restriction below separates search terms.
                url += URLEncoder.encode(title, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(title, e); // Won't happen!

            }
            url += "+site%3Aimdb.com";
            try {
                // The loaded page is not read afterwards.
                driver.get(url);
            } finally {
                // The driver is quit even when get throws, so each broadcast's session ends before
                // the next one starts.
                driver.quit();
            }
        });
    }

    public List<Broadcast> fetchAllBroadcasts() {
        if (!mutedLoggers) {
            // Routes commons-logging to NoOpLog and turns off java.util.logging for the HtmlUnit
            // and HttpClient packages.
            LogFactory.getFactory().setAttribute("org.apache.commons.logging.Log",
                    "org.apache.commons.logging.impl.NoOpLog");
            Logger.getLogger("com.gargoylesoftware.htmlunit").setLevel(Level.OFF);
            Logger.getLogger("org.apache.commons.httpclient").setLevel(Level.OFF);
            Logger.getLogger("com.gargoylesoftware").setLevel(Level.OFF);
            mutedLoggers = true;
        }

        HtmlUnitDriver driver = new HtmlUnitDriver();
        List<Broadcast> allBroadcasts;
        try {
            driver.get(Configuration.getInstance().getProperty(TVTHEK_URL_PROPKEY));
            // The mapper returns null for articles it cannot parse, so the list can hold null
            // entries.
            allBroadcasts = driver.findElements(By.cssSelector("ul.results-list li article.b-teaser")).stream()
                    .map(SeleniumHolder::parseBroadcast)
                    .collect(toList());
        } finally {
            try {
                // Exceptions from close are dropped so they cannot replace an exception from the
                // try block or stop the list from being returned.
                driver.close();
            } catch (Exception e) {
            }
        }
        return allBroadcasts;
    }

    /**
     * Catches any exception from parsing one article and returns null, so one bad teaser does not
     * abort the whole list.
     */
    private static Broadcast parseBroadcast(WebElement article) {
        Broadcast broadcast = null;
        try {
            broadcast = parseBroadcastImpl(article);
        } catch (Exception e) {
            System.err.println("--------------------------------------------------");
            System.err.println("ERROR: " + e);
            System.err.println("--------------------------------------------------");
            System.err.println(article.getAttribute("innerHTML"));
            System.err.println("--------------------------------------------------");
        }
        return broadcast;
    }

    private static Broadcast parseBroadcastImpl(WebElement article) {
        // Prefers the hover duration and falls back to the visible one. With neither, the
        // exception below is caught by parseBroadcast.
        List<WebElement> durationElements = article.findElements(By.cssSelector("span.hover-duration"));
        if (durationElements.isEmpty()) {
            durationElements = article.findElements(By.cssSelector("p.visible-duration"));
        }
        if (durationElements.isEmpty()) {
            throw new RuntimeException("cannot find duration");
        }
        WebElement duration = durationElements.get(0);
        // findElement throws when a selector matches nothing, which also sends the article to the
        // error path.
        WebElement image = article.findElement(By.cssSelector("figure.teaser-img img"));
        WebElement tvChannel = article.findElement(By.cssSelector("div.text-container p.channel"));
        WebElement airDate = article.findElement(By.cssSelector("div.text-container time.datetime"));
        WebElement description = article.findElement(By.cssSelector("div.text-container p.description"));
        WebElement availability = article.findElement(By.cssSelector("div.text-container p.availability"));
        WebElement streamUrl = article.findElement(By.cssSelector("a.teaser-link"));

        Broadcast bc = new Broadcast();

        String datetime = trimToEmpty(airDate.getAttribute("datetime"));
        try {
            // The pattern expects the zone text between the date and the time, with no separator.
            bc.setAirDate(ZonedDateTime.parse(datetime, DateTimeFormatter.ofPattern("yyyy-MM-ddzHH:mm:ss")));
        } catch (DateTimeException e) {
            // Unparsable dates are only reported, the air date stays unset
            System.out.println(datetime + " --> " + e);
        }
        bc.setTitle(trimToEmpty(streamUrl.getAttribute("title")));
        bc.setStreamUrl(trimToEmpty(streamUrl.getAttribute("href")));
        bc.setDescription(trimToEmpty(description.getText()));
        bc.setImageUrl(trimToEmpty(image.getAttribute("src")));
        // textContent, unlike getText, also returns text that is not rendered as visible.
        String durationText = trimToEmpty(duration.getAttribute("textContent"));
        bc.setDuration(durationText);
        bc.setDurationSeconds(parseDuration(durationText));
        bc.setTvChannel(trimToEmpty(tvChannel.getAttribute("textContent")));
        bc.setAvailability(trimToEmpty(availability.getAttribute("textContent")));
        return bc;
    }

    /**
     * Returns -1 when the text does not match. "1:30 Std" means hours and minutes, 3600*1 + 60*30
     * = 5400. "45:10 Min" means minutes and seconds, 60*45 + 10 = 2710.
     */
    private static int parseDuration(String durationText) {
        Matcher matcher = DURATION_REGEX.matcher(durationText);
        int seconds = -1;
        if (matcher.find()) {
            int firstNumber = Integer.parseInt(matcher.group(1));
            int secondNumber = Integer.parseInt(matcher.group(2));
            // Lowercased because the case-insensitive pattern also accepts "STD" or "MIN", while
            // the switch compares lowercase labels.
            String unit = matcher.group(3).toLowerCase();
            switch (unit) {
                case "std":
                    seconds = (3600 * firstNumber) + (60 * secondNumber);
                    break;
                case "min":
                    seconds = (60 * firstNumber) + secondNumber;
                    break;
            }
        }
        return seconds;
    }

}
