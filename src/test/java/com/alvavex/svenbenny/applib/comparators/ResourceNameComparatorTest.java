/*
 * Checks that ResourceNameComparator, built from the app's Resources, orders names by their text
 * with case ignored first.
 */
package com.alvavex.svenbenny.applib.comparators;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourceNameComparatorTest
{
    @Test
    public void sortsNamesAlphabeticallyIgnoringCaseFirst()
    {
        List<String> names = Arrays.asList("demo_b.zip", "Demo_c.zip", "demo_a.zip", "Demo_b.zip");
        names.sort(new ResourceNameComparator(RuntimeEnvironment.getApplication().getResources()));
        // demo_b and Demo_b tie when case is ignored, and the lowercase one comes first.
        assertEquals(Arrays.asList("demo_a.zip", "demo_b.zip", "Demo_b.zip", "Demo_c.zip"), names);
    }
}
