/*
 * Builds a SolarSystem from database rows whose columns are group, name, x, y and z. The static
 * loadSolarSystem serializes calls onto one shared instance, whose loadSystem reads the ResultSet
 * to its end. For each row with a recognised group code it creates a Star, Planet or Stargate,
 * scales and reorders its coordinates, and adds it to the system; rows with any other group are
 * only printed.
 */
package eve.io;

import eve.model.Planet;
import eve.model.SolarObject;
import eve.model.SolarSystem;
import eve.model.Star;
import eve.model.Stargate;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseLoader {

    private static final int STAR = 6;
    private static final int PLANET = 7;
    private static final int GATE = 10;
    private static final int STATION = 15;

    private static DatabaseLoader instance = new DatabaseLoader();

    private DatabaseLoader() {
    }

    
    public synchronized static SolarSystem loadSolarSystem(String systemName, ResultSet rs) throws SQLException {
        return instance.loadSystem(systemName, rs);
    }

    
    protected SolarSystem loadSystem(String systemName, ResultSet rs) throws SQLException {
        SolarSystem system = new SolarSystem();
        system.setName(systemName);
        while(rs.next()) {
        	// Columns are read by position, so the query must select group, name, x, y and z in
        	// that order.
        	int group = rs.getInt(1);
        	String name = rs.getString(2);
        	float x = rs.getFloat(3);
        	float y = rs.getFloat(4);
        	float z = rs.getFloat(5);
        	System.out.println(group + " - " + name + " - " + x + " - " + y + " - " + z);
        	
        	SolarObject target = null;
        	switch(group) {
        		case STAR:
        			target = new Star();
        			break;
        		case PLANET:
        			target = new Planet();
        			break;
        		case GATE:
        			target = new Stargate();
        			break;
        	}
        	if(target!=null) {
        		target.setName(name);
        		// Coordinates are scaled down and x and z are swapped.
        		target.setZ(x / 50000000000.0d);
        		// Dividing by 5e10 maps a raw y of 1.0e11 to 2.0; the float is widened to double
        		// before the division.
        		target.setY(y / 50000000000.0d);
        		target.setX(z / 50000000000.0d);
        		
        		switch(group) {
        			case STAR:
        				system.addStar((Star)target);
        				break;
        			case PLANET:
        				system.addPlanet((Planet)target);
        				break;
        			case GATE:
        				system.addStargate((Stargate)target);
        				break;
        		}
        	}
        }
        
        return system;
    }

}
