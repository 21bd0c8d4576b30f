package com.dortaria.backhome.parent;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.parent.activity.KindergartenRecipesActivity;
import com.dortaria.backhome.parent.activity.SchoolIntroductionActivity;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** This and next week's recipes, and the school introduction. */
public class SchoolInfoTest extends ParentTestSupport {

    private static String monday(int weeks) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 7 * weeks - (c.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    @Test
    public void parentSeesThisAndNextWeeksRecipes() {
        String token = loginAs(PARENT);
        KindergartenRecipesActivity recipes = fromGrid(1, 2, token, 1, true, KindergartenRecipesActivity.class);
        assertShows(recipes, "本周食谱");
        assertShows(recipes, "下周食谱");
        assertShows(recipes, monday(0) + " 星期一");
        assertShows(recipes, monday(1) + " 星期一");
        assertShows(recipes, "早餐");
        assertShows(recipes, "南瓜小米粥");
        assertShows(recipes, "番茄牛肉饭");
    }

    @Test
    public void teacherRecipesAndMissingSchoolMessage() {
        String token = loginAs(TEACHER);
        KindergartenRecipesActivity recipes = fromGrid(2, 2, token, 0, true, KindergartenRecipesActivity.class);
        assertShows(recipes, monday(1) + " 星期一");
        assertShows(recipes, "奶黄包");

        // a baby that has not joined a school: the server's message is shown
        String parent = loginAs(PARENT);
        int babyId = newBaby(parent);
        Activity home = launch(Activity.class, new Intent());
        KindergartenRecipesActivity.launch(home, "parent", String.valueOf(babyId));
        follow(home, KindergartenRecipesActivity.class);
        waitForToast("宝贝还未加入学校");
    }

    @Test
    public void schoolIntroductionDialAndScenes() {
        String token = loginAs(PARENT);
        SchoolIntroductionActivity intro = fromGrid(1, 6, token, 1, true, SchoolIntroductionActivity.class);
        assertShows(intro, "阳光幼儿园");
        assertShows(intro, "地址：北京市朝阳区阳光路1号");
        assertShows(intro, "电话：01065550001");
        click(intro, R.id.tv_phone);
        Intent dial = nextStarted(intro);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01065550001", dial.getDataString());

        RecyclerView scenes = intro.findViewById(R.id.baby_outdoor_scene);
        waitFor("scenes", () -> scenes.getAdapter() != null && scenes.getAdapter().getItemCount() == 2);
        String teacher = loginAs(TEACHER);
        SchoolIntroductionActivity teacherIntro = fromGrid(2, 5, teacher, 0, true, SchoolIntroductionActivity.class);
        assertShows(teacherIntro, "阳光幼儿园");
        assertTrue(texts(teacherIntro).contains("电话：01065550001"));
    }
}
