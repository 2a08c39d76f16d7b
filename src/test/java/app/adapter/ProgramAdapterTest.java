/*
 * Checks that a plain list of programs gains a header row before each run of one station, and that
 * a program whose station is null heads a run of its own.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;

import com.solnelix.models.ProgramFull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The program list puts a station header over each run of one station's programs. */
@RunWith(RobolectricTestRunner.class)
public class ProgramAdapterTest {

    private static ProgramFull program(String programId, String stationId) {
        ProgramFull program = new ProgramFull();
        program.setProgramId(programId);
        program.setStationId(stationId);
        return program;
    }

    @Test
    public void aProgramWithoutAStationGetsItsOwnHeader() {
        List<ProgramFull> programs = new ArrayList<>();
        programs.add(program("P1", null));
        programs.add(program("P2", "S1"));
        programs.add(program("P3", "S1"));

        ProgramAdapter adapter = new ProgramAdapter(RuntimeEnvironment.getApplication(), programs, (program, position) -> { });

        // Three programs in two runs, null and S1, give 3 + 2 = 5 rows, while getVisibleItems
        // holds three entries.
        assertEquals(5, adapter.getItemCount());
        assertEquals(3, adapter.getVisibleItems().size());
    }
}
