/*
 * Reads a solar system description from an XML file into a SolarSystem model. The static
 * loadSolarSystem serializes calls onto one shared instance. loadfromFile parses the file through
 * loadFile and takes the system name from the root element. For each top-level child whose name
 * starts with stars, planets or stargates, it hands the matching elements to loadStars,
 * loadPlanets or loadStargates. Those three share setCommonValues, which copies the name and the
 * scaled, reordered coordinates onto each object before it is added to the system.
 */
package eve.io;

import eve.model.Planet;
import eve.model.SolarObject;
import eve.model.SolarSystem;
import eve.model.Star;
import eve.model.Stargate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ModelLoader {
    
    private static ModelLoader instance = new ModelLoader();

    private ModelLoader() {
    }

    /** For testing. */
    public static void main(String args[]) {
        // The relative path resolves against the working directory; a missing file makes the load
        // return null.
        loadSolarSystem("systems/6EG7-R.xml");
    }

    /**
     * Synchronized and static, so concurrent callers run one at a time on the single instance.
     */
    public synchronized static SolarSystem loadSolarSystem(String fileName) {
        return instance.loadfromFile(fileName);
    }

    /** Load a solar system from the given file */
    protected SolarSystem loadfromFile(String fileName) {
        try {
            // Load representation object for xml file
            Document doc = loadFile(fileName);
            // Null here means loadFile found no file at that path.
            if(doc == null)
                return null;
            
            // Create store and find name
        	SolarSystem system = new SolarSystem();
        	Element root = doc.getDocumentElement();
            String name = root.getAttribute("name");
            System.out.println("Loading solar system \"" + name + "\" ..");
            system.setName(name);
            
            // Look for stars, planets, stargates, etc.
            NodeList children = root.getChildNodes();
            // Child nodes include text and comment nodes; their names, such as #text, match none
            // of the prefixes and are passed over.
            for(int i=0;i<children.getLength();i++) {
                Node child = children.item(i);
                
                String nodeName = child.getNodeName();
                if(nodeName.startsWith("stars")) {
                	// The lookup spans the whole document, not just this child, so every star
                	// element is loaded whichever branch holds it, and each further child named
                	// with the stars prefix loads them all again; planets and stargates work the
                	// same way.
                	NodeList stars = doc.getElementsByTagName("star");
                	loadStars(system, stars);
                	
                } else if(nodeName.startsWith("planets")) {
                	NodeList planets = doc.getElementsByTagName("planet");
                	loadPlanets(system, planets);
                    
                } else if(nodeName.startsWith("stargates")) {
                	NodeList stargates = doc.getElementsByTagName("stargate");
                	loadStargates(system, stargates);
                	
                }
            }
            
            System.out.println("Solar system load complete.");
            return system;
            
        } 
        catch(IOException x) {
        	x.printStackTrace();
        } 
        catch(SAXParseException x) {       
        	x.printStackTrace();
        } 
        catch(SAXException x) {
        	x.printStackTrace();
        } 
        catch(ParserConfigurationException x) {
        	x.printStackTrace();
        }
        
        // Checked parse and I/O failures are printed and reported as null. Unchecked ones from
        // setCommonValues, such as a missing attribute or an unparsable number, pass to the
        // caller.
        return null;
    }
    
    
    /** Parse the given XML file; returns null if the file does not exist. */
    protected Document loadFile(String fileName) 
    throws IOException, SAXParseException, SAXException, ParserConfigurationException {
        File file = new File(fileName);
        Document doc = null;
        if(file.exists()) {
	        FileInputStream fis = new FileInputStream(file);
	        try {
	            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	            // Do not resolve external entities or DTDs
	            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            // If the parser does not support one of these features, setFeature throws
	            // ParserConfigurationException, which loadfromFile prints before returning null.
	            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	            DocumentBuilder builder = factory.newDocumentBuilder();
	            doc = builder.parse(fis);
	        } finally {
	            // Closing in finally releases the file handle even when parsing throws.
	            fis.close();
	        }
        }       
        return doc;
    }
	
    
	protected void setCommonValues(NamedNodeMap attributes, SolarObject target) {
		// Set common values
        Node valueNode = attributes.getNamedItem("name");
        // getNamedItem returns null for an absent attribute, so each of name, x, y and z must be
        // present or a NullPointerException follows.
        target.setName(valueNode.getNodeValue());

        // Coordinates are scaled down and x and z are swapped.
        valueNode = attributes.getNamedItem("x");
        double value = Double.parseDouble(valueNode.getNodeValue());
        // For example, an x of 1.5e11 becomes a Z of 3.0; the file's z goes to X and y keeps its
        // axis.
        target.setZ(value / 50000000000.0);

        valueNode = attributes.getNamedItem("y");
        value = Double.parseDouble(valueNode.getNodeValue());
        target.setY(value / 50000000000.0);

        valueNode = attributes.getNamedItem("z");
        value = Double.parseDouble(valueNode.getNodeValue());
        target.setX(value / 50000000000.0);
        
	}
	
	
	protected void loadStars(SolarSystem system, NodeList stars) {
        System.out.println("Loading stars ..");
        for(int i=0;i<stars.getLength();i++) {
            Node child = stars.item(i);
            Star newStar = new Star();
            
            NamedNodeMap attributes = child.getAttributes();
            setCommonValues(attributes, newStar);
            
            System.out.println(" .. adding star: " + newStar.getName());
            // Stars are added in the document order of the star elements.
            system.addStar(newStar);
        }
	}
	
	
	protected void loadPlanets(SolarSystem system, NodeList planets) {
        System.out.println("Loading planets ..");
        for(int i=0;i<planets.getLength();i++) {
            Node child = planets.item(i);
            Planet newPlanet = new Planet();
            
            NamedNodeMap attributes = child.getAttributes();
            setCommonValues(attributes, newPlanet);

            System.out.println(" .. adding planet: " + newPlanet.getName());
            system.addPlanet(newPlanet);
        }
	}
	
	
	protected void loadStargates(SolarSystem system, NodeList stargates) {
        System.out.println("Loading stargates ..");
        for(int i=0;i<stargates.getLength();i++) {
            Node child = stargates.item(i);
            Stargate newStargate = new Stargate();
            
            NamedNodeMap attributes = child.getAttributes();
            setCommonValues(attributes, newStargate);

            System.out.println(" .. adding stargate: " + newStargate.getName());
            system.addStargate(newStargate);
        }
	}
    
}
