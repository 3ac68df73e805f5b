/*
 * Drives the depression, anxiety and stress questionnaire through its screens and checks the
 * scoring. The question screen walks through 21 questions with four answer boxes each and keeps
 * choices when going back and across recreation. It hands an AnswerService to the result screen,
 * which shows the three scores, appends to a CSV history and shares a PNG screenshot. The last
 * test calls AnswerService directly to pin which seven questions feed each scale.
 */
package com.zalvadex.stresslocator.view.activity.daas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.activity.common.Measure;
import com.zalvadex.stresslocatorhrv.model.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QuestionActivityTest {
    /**
     * Box order matches answer value: the scores asserted below only come out if the first box
     * counts 0 and the fourth counts 3.
     */
    private static final int[] ANSWERS = {R.id.firstAnswer, R.id.secondAnswer, R.id.thirdAnswer, R.id.fourthnswer};

    /**
     * Read from the application's shadow rather than one activity's, so it returns the intent
     * whichever screen started it.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void questionnaireScoresAndKeepsOneHistoryRow() throws Exception {
        QuestionActivity questions = Robolectric.buildActivity(QuestionActivity.class).setup().get();
        TextView question = questions.findViewById(R.id.question);
        assertEquals(questions.getString(R.string.firstQuestion), question.getText().toString());
        questions.findViewById(ANSWERS[1]).performClick();
        questions.findViewById(R.id.nextButton).performClick();
        questions.findViewById(R.id.backButton).performClick();
        assertTrue(((CheckBox) questions.findViewById(ANSWERS[1])).isChecked());
        // After going back, the loop starts on the first question again, so question k gets box
        // (k-1) mod 4. The 21st click on next finishes the questionnaire and starts the result
        // screen.
        for (int i = 0; i < 21; i++) {
            questions.findViewById(ANSWERS[i % 4]).performClick();
            questions.findViewById(R.id.nextButton).performClick();
        }

        ActivityController<ResultActivity> controller = Robolectric.buildActivity(ResultActivity.class, nextStarted()).setup();
        ResultActivity result = controller.get();
        // Depression's items 3, 5, 10, 13, 16, 17 and 21 get 2+0+1+0+3+0+0 = 6, shown doubled as
        // 12. Anxiety's items sum to 13, shown as 26, and stress's sum to 11, which gives 22 on
        // the bar.
        assertEquals("Score 12 of  42", ((TextView) result.findViewById(R.id.depression)).getText().toString());
        assertEquals("Score 26 of  42", ((TextView) result.findViewById(R.id.anxiety)).getText().toString());
        assertEquals(22, ((ProgressBar) result.findViewById(R.id.stressBar)).getProgress());
        File history = new File(Environment.getExternalStorageDirectory(), "StressLocator/" + Settings.getNAME() + "/dass_history.csv");
        assertEquals(Arrays.asList("Time;Depression (0-42);Anxiety (0-42);Stress (0-42)"),
                Files.readAllLines(history.toPath()).subList(0, 1));
        // A header plus exactly one row, so one finished questionnaire appends exactly one line.
        assertEquals(2, Files.readAllLines(history.toPath()).size());
    }

    @Test
    public void newChoiceOnARevisitedQuestionOutlivesRecreation() {
        ActivityController<QuestionActivity> controller = Robolectric.buildActivity(QuestionActivity.class).setup();
        controller.get().findViewById(ANSWERS[1]).performClick();
        controller.get().findViewById(R.id.nextButton).performClick();
        controller.get().findViewById(R.id.backButton).performClick();
        controller.get().findViewById(ANSWERS[3]).performClick();
        // Recreating the activity between the changed choice and the next move checks that the
        // fourth box, not the first, survives the recreation.
        QuestionActivity questions = controller.recreate().get();
        questions.findViewById(R.id.nextButton).performClick();
        questions.findViewById(R.id.backButton).performClick();
        assertTrue(((CheckBox) questions.findViewById(ANSWERS[3])).isChecked());
        assertFalse(((CheckBox) questions.findViewById(ANSWERS[1])).isChecked());
    }

    @Test
    public void resultScreenshotIsShared() throws Exception {
        AnswerService service = new AnswerService(21);
        for (int i = 0; i < 21; i++) {
            service.setAnswer(i, 1);
        }
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class,
                new Intent().putExtra("service", service)).setup().get();
        result.findViewById(R.id.share).performClick();
        // The shared content must begin with the PNG file signature, so the share button sends an
        // image.
        assertTrue(Measure.shared(result).startsWith("\u0089PNG"));
    }

    @Test
    public void eachScaleSumsItsOwnSevenItems() {
        int[][] items = {{3, 5, 10, 13, 16, 17, 21}, {2, 4, 7, 9, 15, 19, 20}, {1, 6, 8, 11, 12, 14, 18}};
        for (int scale = 0; scale < 3; scale++) {
            AnswerService service = new AnswerService(21);
            for (int i = 0; i < 21; i++) {
                service.setAnswer(i, 0);
            }
            for (int item : items[scale]) {
                service.setAnswer(item - 1, 3);
            }
            int[] scores = {service.depression(), service.anxiety(), service.stress()};
            for (int s = 0; s < 3; s++) {
                // Seven items at 3 each make 21, doubled to 42. Every other scale stays 0, so no
                // item is counted twice or on the wrong scale.
                assertEquals(s == scale ? 42 : 0, scores[s]);
            }
        }
    }
}
