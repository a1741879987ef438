/*
 * Plans reminders that fire 10 minutes before each class over the next 30 days, using the
 * Asia/Shanghai zone. plan walks each date, turns its distance from termStart into a teaching
 * week, and keeps a course when its weekday and week rules match. startMinutes gives the class
 * start time, either from a fixed table or from the period length and break settings. The result
 * is sorted by fire time and capped at 90 reminders.
 */
package asia.vincentlee.tools;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class CourseSchedule {
    public static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    public static final class Reminder {
        public final String key;
        public final String title;
        public final String body;
        public final long when;
        public Reminder(String key, String title, String body, long when) {
            this.key = key; this.title = title; this.body = body; this.when = when;
        }
    }

    public static final class Course {
        public String id = "";
        public String name = "课程";
        public String location = "";
        public String weekType = "all";
        public int day = 1;
        public int start = 1;
        public int duration = 1;
        public int weekStart = 1;
        public int weekEnd = 16;
        public Set<Integer> weeks = new HashSet<>();
    }

    public static final class Settings {
        public boolean preset = true;
        public LocalDate termStart;
        public int first = 8 * 60;
        public int length = 45;
        public int rest = 10;
        public int rest2 = 10;
        public int rest6 = 10;
        public int lunchEnd = 14 * 60;
        public int dinnerEnd = 19 * 60;
    }

    /**
     * Converts "HH:mm" into minutes after midnight, so "08:30" gives 510; null or unparseable
     * input returns the fallback.
     */
    public static int minutes(String value, int fallback) {
        try {
            LocalTime time = LocalTime.parse(value);
            return time.getHour() * 60 + time.getMinute();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    public static int startMinutes(Settings settings, Course course) {
        // Clamps the period to 1..10 so it can index the table: 0 becomes 1 and 12 becomes 10.
        int period = Math.max(1, Math.min(10, course.start));
        if (settings.preset) {
            // Preset period start times, in minutes after midnight.
            final int[] starts = {500, 550, 615, 665, 840, 890, 955, 1005, 1140, 1190};
            boolean mainBuilding = course.location.isEmpty()
                    || course.location.contains("明志楼")
                    || course.location.contains("明德楼")
                    || course.location.contains("至善楼");
            // Periods 3 and 4 move 10 minutes later only for a non-empty location naming none of
            // the three buildings, so period 3 elsewhere starts at 625 instead of 615.
            return starts[period - 1] + (!mainBuilding && (period == 3 || period == 4) ? 10 : 0);
        }
        // Builds the start time by adding each earlier period's length and the break after it.
        // With the defaults, period 5 reaches 690 after period 4, and the lunchEnd floor raises
        // that to 840 (14:00).
        int time = settings.first;
        for (int p = 1; p < period; p++) {
            time += settings.length;
            // After periods 4 and 8, no rest is added; the time is only raised to the meal end, so
            // a meal end earlier than the running total has no effect.
            if (p == 4) time = Math.max(time, settings.lunchEnd);
            else if (p == 8) time = Math.max(time, settings.dinnerEnd);
            else time += p == 2 ? settings.rest2 : p == 6 ? settings.rest6 : settings.rest;
        }
        return time;
    }

    public static List<Reminder> plan(Settings settings, List<Course> courses, long now) {
        List<Reminder> result = new ArrayList<>();
        // Without a term start no week can be computed, so the result is empty.
        if (settings.termStart == null) return result;
        LocalDate currentDate = Instant.ofEpochMilli(now).atZone(ZONE).toLocalDate();
        for (int offset = 0; offset < 30; offset++) {
            LocalDate date = currentDate.plusDays(offset);
            long days = ChronoUnit.DAYS.between(settings.termStart, date);
            // Dates before the term are skipped. Week 1 covers days 0 to 6, so day 14 is week 3.
            if (days < 0) continue;
            int week = (int) (days / 7) + 1;
            for (Course course : courses) {
                // course.day uses ISO numbering, where 1 is Monday and 7 is Sunday.
                if (course.day != date.getDayOfWeek().getValue()) continue;
                // A non-empty weeks set replaces both the range and the odd/even rule. Any
                // weekType other than "odd" or "even" means every week in range.
                boolean active = course.weeks.isEmpty()
                        ? week >= course.weekStart && week <= course.weekEnd
                            && !(course.weekType.equals("odd") && week % 2 == 0)
                            && !(course.weekType.equals("even") && week % 2 != 0)
                        : course.weeks.contains(week);
                if (!active) continue;
                int start = startMinutes(settings, course);
                long alarmAt = date.atStartOfDay(ZONE).plusMinutes(start).toInstant().toEpochMilli() - 10 * 60_000L;
                // Alarms already due or past are dropped, so a class starting within 10 minutes
                // gets no reminder.
                if (alarmAt <= now) continue;
                String label = String.format(Locale.ROOT, "%02d:%02d", start / 60, start % 60);
                // The key pairs the course id with the ISO date, so two courses sharing an id on
                // the same day get the same key.
                result.add(new Reminder(course.id + ":" + date,
                        "课前 10 分钟 · " + course.name,
                        label + " 上课" + (course.location.isEmpty() ? "" : " · " + course.location),
                        alarmAt));
            }
        }
        result.sort(Comparator.comparingLong(reminder -> reminder.when));
        // The list is sorted before truncation, so the 90 kept reminders are the earliest.
        return result.size() > 90 ? new ArrayList<>(result.subList(0, 90)) : result;
    }
}
