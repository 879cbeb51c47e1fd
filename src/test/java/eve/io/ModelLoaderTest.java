/*
 * Loads the sample system file and checks its names per group and one planet's scaled coordinates.
 */
package eve.io;

import static org.junit.Assert.assertEquals;

import eve.model.SolarObject;
import eve.model.SolarSystem;

import java.io.File;

import org.junit.Test;

public class ModelLoaderTest
{
    @Test
    public void loadsTheSystemFileScaledWithXAndZSwapped()
    {
        SolarSystem system = ModelLoader.loadSolarSystem(
            new File(System.getProperty("basedir"), "systems/6EG7-R.xml").getPath());

        assertEquals("6EG7-R", system.getName());
        assertEquals("[6EG7-R - Star]", system.getStars().toString());
        assertEquals("[6EG7-R I, 6EG7-R II, 6EG7-R III]", system.getPlanets().toString());
        assertEquals("[Stargate (Sendaya), Stargate (Aeschee)]", system.getStargates().toString());

        // x="45210000000" y="1200000000" z="-30500000000" in the file
        SolarObject planet = (SolarObject) system.getPlanets().getFirst();
        // The file's values divided by 5E10, with X taken from the file's z and Z from its x:
        // -30500000000 / 5E10 = -0.61 and 45210000000 / 5E10 = 0.9042.
        assertEquals(-0.61, planet.getX(), 1e-9);
        assertEquals(0.024, planet.getY(), 1e-9);
        assertEquals(0.9042, planet.getZ(), 1e-9);
    }
}
