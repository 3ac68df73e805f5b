package scratch;

import static org.robolectric.Shadows.shadowOf;

import com.zalvadex.stresslocator.view.activity.basic.ChartsActivityBasic;
import com.zalvadex.stresslocator.view.activity.common.Measure;
import com.zalvadex.stresslocatorhrv.model.HrvResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void t() throws Exception {
        for (String len : new String[]{"4", "120", "300"}) {
            ChartsActivityBasic a = Robolectric.buildActivity(ChartsActivityBasic.class,
                shadowOf(Measure.start("measurement", len)).getNextStartedActivity()).setup().get();
            for (double f : new double[]{0.1, 0.25}) {
                Measure.feed(a, 160, f);
                HrvResults r = a.infoPanel.getHrvResults();
                System.out.println("LEN " + len + " f=" + f + " frMaxHf=" + r.frMaxHf + " rel=" + r.frMaxHfReliability + " frMaxLf=" + r.frMaxLf + " Lf=" + r.LfNorm + " Hf=" + r.HfNorm + " HR=" + r.meanHeartRate + " SDNN=" + r.SDNN);
            }
        }
    }
}
