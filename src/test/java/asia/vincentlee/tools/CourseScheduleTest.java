package asia.vincentlee.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public final class CourseScheduleTest {
    private static final LocalDate TERM = LocalDate.of(2026, 3, 2);
    /** Midnight of Monday 2026-03-02 in Shanghai; its Mondays over 30 days are weeks 1 to 5. */
    private static final long MONDAY = TERM.atStartOfDay(CourseSchedule.ZONE).toInstant().toEpochMilli();

    private static CourseSchedule.Course course(int day, int start, String location) {
        CourseSchedule.Course course = new CourseSchedule.Course();
        course.id = "a";
        course.name = "高数";
        course.day = day;
        course.start = start;
        course.location = location;
        return course;
    }

    private static List<CourseSchedule.Reminder> plan(LocalDate termStart, long now, CourseSchedule.Course... courses) {
        CourseSchedule.Settings settings = new CourseSchedule.Settings();
        settings.termStart = termStart;
        return CourseSchedule.plan(settings, List.of(courses), now);
    }

    @Test public void minutesFallsBackOnUnreadableTimes() {
        assertEquals(510, CourseSchedule.minutes("08:30", 0));
        assertEquals(480, CourseSchedule.minutes("8:30", 480));
    }

    @Test public void presetTableMovesPeriodsThreeAndFourOutsideTheThreeBuildings() {
        CourseSchedule.Settings settings = new CourseSchedule.Settings();
        assertEquals(500, CourseSchedule.startMinutes(settings, course(1, 0, "")));
        assertEquals(1190, CourseSchedule.startMinutes(settings, course(1, 12, "")));
        assertEquals(615, CourseSchedule.startMinutes(settings, course(1, 3, "明志楼 101")));
        assertEquals(625, CourseSchedule.startMinutes(settings, course(1, 3, "图书馆")));
        assertEquals(840, CourseSchedule.startMinutes(settings, course(1, 5, "图书馆")));
    }

    @Test public void computedTimesAddBreaksAndRiseToMealEnds() {
        CourseSchedule.Settings settings = new CourseSchedule.Settings();
        settings.preset = false;
        settings.rest2 = 20;
        settings.rest6 = 30;
        assertEquals(600, CourseSchedule.startMinutes(settings, course(1, 3, "")));
        assertEquals(840, CourseSchedule.startMinutes(settings, course(1, 5, "")));
        assertEquals(970, CourseSchedule.startMinutes(settings, course(1, 7, "")));
        assertEquals(1140, CourseSchedule.startMinutes(settings, course(1, 9, "")));
        settings.lunchEnd = 600;
        assertEquals(700, CourseSchedule.startMinutes(settings, course(1, 5, "")));
    }

    @Test public void weeksByRangeParityOrExplicitSet() {
        CourseSchedule.Course course = course(1, 1, "明德楼");
        CourseSchedule.Reminder first = plan(TERM, MONDAY, course).get(0);
        assertEquals("a:2026-03-02", first.key);
        assertEquals("课前 10 分钟 · 高数", first.title);
        assertEquals("08:20 上课 · 明德楼", first.body);
        assertEquals(MONDAY + 490 * 60_000L, first.when);
        course.weekStart = 2;
        course.weekEnd = 4;
        assertEquals(3, plan(TERM, MONDAY, course).size());
        course.weekStart = 1;
        course.weekEnd = 16;
        course.weekType = "odd";
        assertEquals(3, plan(TERM, MONDAY, course).size());
        course.weekType = "even";
        assertEquals(2, plan(TERM, MONDAY, course).size());
        course.weekEnd = 1;
        course.weeks.addAll(Set.of(1, 2, 5));
        assertEquals(3, plan(TERM, MONDAY, course).size());
    }

    @Test public void nothingBeforeTheTermOrAlreadyDue() {
        CourseSchedule.Course course = course(1, 1, "");
        assertEquals(3, plan(TERM.plusDays(14), MONDAY, course).size());
        List<CourseSchedule.Reminder> late = plan(TERM, MONDAY + (8 * 60 + 15) * 60_000L, course);
        assertEquals(4, late.size());
        assertEquals("a:2026-03-09", late.get(0).key);
        assertTrue(plan(null, MONDAY, course).isEmpty());
    }

    @Test public void earliestNinetyKeptInOrder() {
        List<CourseSchedule.Course> courses = new ArrayList<>();
        for (int day = 1; day <= 7; day++)
            for (int start = 10; start >= 7; start--) courses.add(course(day, start, ""));
        List<CourseSchedule.Reminder> plan = plan(TERM, MONDAY, courses.toArray(new CourseSchedule.Course[0]));
        assertEquals(90, plan.size());
        assertEquals(MONDAY + 945 * 60_000L, plan.get(0).when);
        for (int i = 1; i < plan.size(); i++) assertTrue(plan.get(i - 1).when <= plan.get(i).when);
        assertTrue(plan.get(89).when < MONDAY + 23 * 86_400_000L);
    }
}
