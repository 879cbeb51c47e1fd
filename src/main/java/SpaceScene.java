/*
 * Builds and maintains a Java 3D view of one solar system, where stars, planets and stargates
 * become small spheres at their model coordinates, joined by coloured lines, and translucent
 * bookmark spheres can be added later. The constructor creates the universe, a view bound to the
 * given canvas and a fixed graph in which every displayed object goes under displayGroup.
 * displayGroup sits under sceneTrans, which the mouse rotate, zoom and translate behaviours drive.
 * setSolarSystem empties displayGroup and refills it from the model, and getObjectsAtLocation
 * casts a ray from the eye through a canvas pixel into displayGroup. Each sphere carries its model
 * object as user data.
 */
import com.sun.j3d.utils.behaviors.mouse.MouseRotate;
import com.sun.j3d.utils.behaviors.mouse.MouseTranslate;
import com.sun.j3d.utils.behaviors.mouse.MouseZoom;
import com.sun.j3d.utils.geometry.Sphere;

import eve.model.Bookmark;
import eve.model.Planet;
import eve.model.SolarObject;
import eve.model.SolarSystem;
import eve.model.Star;
import eve.model.Stargate;

import java.awt.Color;
import java.awt.Font;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingLeaf;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.LinearFog;
import javax.media.j3d.Locale;
import javax.media.j3d.Material;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PickRay;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class SpaceScene 
{
    private Canvas3D canvas;
    private VirtualUniverse universe;
    private Locale locale;
    private View view;
    /**
     * Holds the lights added by initLighting and is the branch that detachRoot and attachRoot take
     * off localeRoot and put back, being compiled before each reattachment.
     */
    private BranchGroup root;
    /**
     * Top branch given to the locale; its children read, write and extend capabilities let root be
     * detached and re-added after localeRoot is live.
     */
    private BranchGroup localeRoot;
    /**
     * Parent of the view platform, the bounding leaf and the scene offset; it has no transform, so
     * the eye sits at its origin.
     */
    private TransformGroup rootTrans;
    /**
     * Sphere of radius 1000 at the origin, created in createUniverse and reused as scheduling
     * bounds for the mouse behaviours and influencing bounds for the lights, so initSceneGraph and
     * initLighting must run after createUniverse.
     */
    private BoundingSphere bounds = null;

    // material colours
    Color3f aColor = new Color3f(1.0f, 1.0f, 1.0f);
    /**
     * Emissive black and specular white go into every Material that getMaterial builds; the
     * ambient and diffuse colours there are computed per object.
     */
    Color3f eColor = new Color3f(0.0f, 0.0f, 0.0f);
    Color3f dColor = new Color3f(0.1f, 0.1f, 0.1f);
    Color3f sColor = new Color3f(1.0f, 1.0f, 1.0f);

    /**
     * Moves the whole scene 100 units along negative z, in front of the viewer at the origin,
     * which by default looks down negative z.
     */
    private TransformGroup sceneOffset;
    /**
     * Target of the three mouse behaviours; its transform changes the pose of everything in
     * displayGroup while the view platform stays fixed.
     */
    private TransformGroup sceneTrans;
    /**
     * Receives one BranchGroup per displayed object or link; the children capabilities let
     * clearScene and the add methods change it while it is live.
     */
    private BranchGroup displayGroup;

    // fog view
    private LinearFog fog;

    /**
     * Model currently shown; null until setSolarSystem gets a non-null value, and read by the add
     * methods, so it must be assigned before they run.
     */
    private SolarSystem solarSystem;

    public SpaceScene(Canvas3D c)
    {
        this.canvas = c;
        // These three steps must run in this order: initSceneGraph and initLighting use bounds,
        // rootTrans and root, which are created here.
        createUniverse();
        initSceneGraph();
        initLighting();

        // root is compiled before attaching; the final addBranchGraph makes localeRoot and
        // everything under it live.
        root.compile();
        localeRoot.addChild(root);
        locale.addBranchGraph(localeRoot);
    }

    void createUniverse()
    {
        universe = new VirtualUniverse();
        locale = new Locale(universe);

        // create a PhysicalBody and PhysicalEnvironment
        PhysicalBody body = new PhysicalBody();
        PhysicalEnvironment environment = new PhysicalEnvironment();

        // create a View
        view = new View();
        view.addCanvas3D(canvas);
        view.setPhysicalBody(body);
        view.setPhysicalEnvironment(environment);

        // Geometry more than 500 virtual units from the eye is clipped.
        view.setBackClipDistance(500.0);

        root = new BranchGroup();
        localeRoot = new BranchGroup();
        // Capabilities must be set before localeRoot goes live, or later child and pick calls on
        // it would throw.
        localeRoot.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        localeRoot.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        localeRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        localeRoot.setCapability(BranchGroup.ALLOW_PICKABLE_READ);
        localeRoot.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);
        // ALLOW_DETACH is what lets detachRoot remove root after it is live.
        root.setCapability(BranchGroup.ALLOW_DETACH);
        root.setCapability(BranchGroup.ENABLE_PICK_REPORTING);
        root.setPickable(true);
        localeRoot.setCapability(BranchGroup.ENABLE_PICK_REPORTING);
        localeRoot.setPickable(true);

        ViewPlatform vp = new ViewPlatform();

        // transform group holding the view platform and the scene
        rootTrans = new TransformGroup();
        rootTrans.setCapability(TransformGroup.ENABLE_PICK_REPORTING);
        rootTrans.setPickable(true);

        // set up default bounding area
        bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);

        rootTrans.addChild(vp);
        BoundingLeaf  boundingLeaf = new BoundingLeaf(bounds);
        rootTrans.addChild(boundingLeaf);

        localeRoot.addChild(rootTrans);
        // Binds the view to this platform, so the canvas renders from the origin of rootTrans.
        view.attachViewPlatform(vp);
    }

    void initSceneGraph()
    {
        Transform3D t = new Transform3D();
        t.set(new Vector3f(0.0f, 0.0f, -100f));
        sceneOffset = new TransformGroup(t);

        sceneOffset.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        sceneOffset.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        sceneTrans = new TransformGroup();

        sceneTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        sceneTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        displayGroup = new BranchGroup();

        displayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        displayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        displayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        displayGroup.setCapability(BranchGroup.ALLOW_DETACH);
        displayGroup.setCapability(BranchGroup.ALLOW_PICKABLE_READ);
        displayGroup.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);
        displayGroup.setCapability(BranchGroup.ENABLE_PICK_REPORTING);

        // Each behaviour only runs while the view's activation volume overlaps its scheduling
        // bounds, here the shared sphere.
        MouseRotate behavior = new MouseRotate(sceneTrans);
        behavior.setSchedulingBounds(bounds);
        sceneTrans.addChild(behavior);

        MouseZoom behavior2 = new MouseZoom(sceneTrans);
        behavior2.setSchedulingBounds(bounds);
        sceneTrans.addChild(behavior2);

        MouseTranslate behavior3 = new MouseTranslate(sceneTrans);
        behavior3.setSchedulingBounds(bounds);
        sceneTrans.addChild(behavior3);

        // Because displayGroup is a child of sceneTrans, mouse motion moves every displayed object
        // together.
        sceneTrans.addChild(displayGroup);
        sceneOffset.addChild(sceneTrans);

        rootTrans.addChild(sceneOffset);
    }

    void initLighting()
    {
        // two opposing white directional lights
        Color3f dlColor = new Color3f(1.0f, 1.0f, 1.0f);
        // The two directions are exact opposites, so a sphere is lit from both sides and has no
        // fully dark hemisphere.
        Vector3f lDirect1 = new Vector3f(1.0f, -1.0f, -1.0f);
        Vector3f lDirect2 = new Vector3f(-1.0f, 1.0f, 1.0f);

        DirectionalLight lgt1 = new DirectionalLight(dlColor, lDirect1);
        lgt1.setInfluencingBounds(bounds);

        DirectionalLight lgt2 = new DirectionalLight(dlColor, lDirect2);
        lgt2.setInfluencingBounds(bounds);

        // ambient light - overall dim light
        Color3f alColor = new Color3f(0.65f, 0.65f, 0.65f);
        AmbientLight aLgt = new AmbientLight(alColor);
        aLgt.setInfluencingBounds(bounds);

        // The lights affect any geometry inside the bounds sphere, including the displayGroup
        // branch under rootTrans.
        root.addChild(aLgt);
        root.addChild(lgt1);
        root.addChild(lgt2);

        // fog, set up but not added to the scene graph
        fog = new LinearFog();
        // ALLOW_DISTANCE_WRITE lets the front and back distances change after the fog becomes
        // live.
        fog.setCapability(LinearFog.ALLOW_DISTANCE_WRITE);
        fog.setColor((new Color3f(0.00f, 0.00f, 0.0f)));
        fog.setFrontDistance(70.0);
        fog.setBackDistance(500.0);
    }

    public SolarSystem getSolarSystem()
    {
        return solarSystem;
    }

    public void setSolarSystem(SolarSystem newSolarSystem)
    {
        // A null argument clears the scene only if a system was shown; passing null again does
        // nothing.
        if (newSolarSystem == null)
        {
            if (solarSystem != null)
            {
                solarSystem = null;
                clearScene();
            }
        }
        else
        {
            // Any previous system is cleared first so its spheres and links do not remain beside
            // the new ones.
            if (solarSystem != null)
            {
                solarSystem = null;
                clearScene();
            }

            detachRoot();
            solarSystem = newSolarSystem;
            // Spheres come before links; each add method reads solarSystem, which is why it is
            // assigned just above.
            addStars(); 
            addPlanets(); 
            addStargates(); 
            addPlanetLinks(); 
            addGateLinks();
            root.compile();
            attachRoot();
        }
    }

    public void detachRoot()
    {
        // Requires the ALLOW_DETACH set on root in createUniverse.
        root.detach();
    }

    public void attachRoot()
    {
        // root must be detached first, since a node can have only one parent.
        localeRoot.addChild(root);
    }

    void clearScene()
    {
        detachRoot();
        // Drops every object and link, bookmarks included, in one call; this needs the
        // ALLOW_CHILDREN_WRITE set on displayGroup.
        displayGroup.removeAllChildren();
        root.compile();
        attachRoot();
    }

    protected void addStars()
    {
        // Each star becomes a 0.1-radius sphere under a translating TransformGroup inside its own
        // BranchGroup; the BranchGroup wrapper is needed because only BranchGroups may be added to
        // a live group.
        LinkedList stars = solarSystem.getStars();
        Iterator iStars = stars.iterator();
        while (iStars.hasNext())
        {
            Star star = (Star)iStars.next();
            Sphere displayed = new Sphere(0.1f);
            // The Star is stored as user data so code holding this sphere can reach the model
            // object.
            displayed.setUserData(star);
            Material m = getMaterial(star);
            // getMaterial returns a Material for every Star, so this check only matters for types
            // it does not map, which keep the default appearance.
            if (m != null)
            {
                Appearance appearance = new Appearance();
                appearance.setMaterial(m);
                displayed.setAppearance(appearance);
            }

            System.out.println("Adding to scene: "+star.getName());

            Transform3D myLoc = new Transform3D();
            // A star at (3, -2, 10) is centered 3, -2, 10 units from the scene origin, before the
            // -100 z offset and the mouse transform apply.
            myLoc.set(new Vector3d(star.getX(), star.getY(), star.getZ()));

            TransformGroup transGroup = new TransformGroup(myLoc);
            transGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
            transGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

            BranchGroup starGroup = new BranchGroup();
            starGroup.setCapability(BranchGroup.ALLOW_DETACH);
            starGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
            starGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            starGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

            starGroup.addChild(transGroup);
            transGroup.addChild(displayed);

            displayGroup.addChild(starGroup);
        }
    }

    protected void addPlanets()
    {
        LinkedList planets = solarSystem.getPlanets();
        Iterator iPlanets = planets.iterator();
        while (iPlanets.hasNext())
        {
            Planet planet = (Planet)iPlanets.next();
            Sphere displayed = new Sphere(0.1f);
            displayed.setUserData(planet);

            System.out.println("Adding to scene: "+planet.getName()+" - ["+displayed+"]");

            Material m = getMaterial(planet);
            if (m != null)
            {
                Appearance appearance = new Appearance();
                appearance.setMaterial(m);
                displayed.setAppearance(appearance);
            }

            Transform3D myLoc = new Transform3D();
            myLoc.set(new Vector3d(planet.getX(), planet.getY(), planet.getZ()));

            TransformGroup transGroup = new TransformGroup(myLoc);
            transGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
            transGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
            transGroup.setCapability(TransformGroup.ALLOW_PICKABLE_READ);
            transGroup.setCapability(TransformGroup.ALLOW_PICKABLE_WRITE);
            transGroup.setCapability(TransformGroup.ENABLE_PICK_REPORTING);

            BranchGroup planetGroup = new BranchGroup();
            planetGroup.setCapability(BranchGroup.ALLOW_DETACH);
            planetGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
            planetGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            planetGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

            transGroup.setCapability(TransformGroup.ALLOW_PICKABLE_READ);
            transGroup.setCapability(TransformGroup.ALLOW_PICKABLE_WRITE);
            transGroup.setCapability(TransformGroup.ENABLE_PICK_REPORTING);

            // Planets are marked pickable for getObjectsAtLocation.
            displayed.setCapability(Sphere.ALLOW_PICKABLE_READ);
            displayed.setCapability(Sphere.ALLOW_PICKABLE_WRITE);
            displayed.setPickable(true);

            planetGroup.addChild(transGroup);
            transGroup.addChild(displayed);

            Color3f color = new Color3f(new Color(100,100,255));
            // The label sits at (0.1, 0.1, 0.1) from the planet center, one sphere radius on each
            // axis, so it does not overlap the sphere.
            Label3D label = new Label3D(planet.getName(), new Point3f(displayed.getRadius(), displayed.getRadius(), displayed.getRadius()), color, "Arial", 10, Font.BOLD);
            transGroup.addChild(label);
            
            displayGroup.addChild(planetGroup);
        }
    }

    protected void addStargates()
    {
        LinkedList gates = solarSystem.getStargates();
        // Counts the gates placed so far; each gate's label is lifted one more unit along z.
        float offset = 0;
        Iterator iGates = gates.iterator();
        while (iGates.hasNext())
        {
            Stargate gate = (Stargate)iGates.next();
            System.out.println("Adding to scene: "+gate.getName());
            
            Sphere displayed = new Sphere(0.1f);
            displayed.setUserData(gate);

            Material m = getMaterial(gate);
            if (m != null)
            {
                Appearance appearance = new Appearance();
                appearance.setMaterial(m);
                displayed.setAppearance(appearance);
            }

            Transform3D myLoc = new Transform3D();
            myLoc.set(new Vector3d(gate.getX(), gate.getY(), gate.getZ()));

            TransformGroup transGroup = new TransformGroup(myLoc);
            transGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
            transGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

            BranchGroup gateGroup = new BranchGroup();
            gateGroup.setCapability(BranchGroup.ALLOW_DETACH);
            gateGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
            gateGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            gateGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

            gateGroup.addChild(transGroup);
            transGroup.addChild(displayed);

            Color3f color = new Color3f(new Color(100,255,100));
            offset = offset+1;
            // The first gate's label is at z 1 relative to its gate, the second at z 2, and so on,
            // while x and y stay at the sphere radius.
            Label3D label = new Label3D(gate.getName(), new Point3f(displayed.getRadius(), displayed.getRadius(), offset), color, "Arial", 10, Font.BOLD);
            transGroup.addChild(label);
            
            displayGroup.addChild(gateGroup);
        }
    }

    Material getMaterial(SolarObject solarObject)
    {
        Color color = null;

        // Chooses a colour by runtime type; any other SolarObject yields null and callers then
        // keep the default appearance.
        if (solarObject instanceof Star)
            color = Color.YELLOW;
        else
            if (solarObject instanceof Stargate)
                color = Color.GREEN;
            else
                if (solarObject instanceof Planet)
                    color = Color.BLUE;
                else
                    if (solarObject instanceof Bookmark) 
                        color = Color.RED;
                    else
                        return null;

        float res[] = new float[3];
        // Scales 0–255 components to 0–1, so YELLOW (255, 255, 0) becomes (1, 1, 0).
        float d = 1.0f/255.0f;
        res[0] = color.getRed()*d;
        res[1] = color.getGreen()*d;
        res[2] = color.getBlue()*d;

        // Ambient and diffuse both take the type colour; these locals hide the fields of the same
        // names, while eColor and sColor come from the fields.
        Color3f aColor = new Color3f(res[0], res[1], res[2]);
        Color3f dColor = new Color3f(res[0], res[1], res[2]);

        return new Material (aColor, eColor, dColor, sColor, 20.f);
    }

    public SceneGraphPath[] getObjectsAtLocation(int x, int y)
    {
        PickRay ray;
        // pickAll tests the ray only against nodes under displayGroup, so the lights and the view
        // platform are never considered.
        ray = createPickRay (canvas, x, y);
        SceneGraphPath[] path = displayGroup.pickAll (ray);

        return path;
    }

    private PickRay createPickRay (Canvas3D canvas, int x, int y)
    {
        // Both points are found in image-plate coordinates, then mapped into virtual-world
        // coordinates with the same transform, so the ray starts at the eye and passes through
        // pixel (x, y).
        Point3d eye_pos = new Point3d ();
        Point3d mouse_pos = new Point3d ();

        canvas.getCenterEyeInImagePlate (eye_pos);
        canvas.getPixelLocationInImagePlate (x, y, mouse_pos);
        Transform3D motion = new Transform3D ();
        canvas.getImagePlateToVworld (motion);
        motion.transform (eye_pos);
        motion.transform (mouse_pos);

        // The direction is the mouse point minus the eye point, left unnormalised.
        Vector3d direction = new Vector3d (mouse_pos);
        direction.sub (eye_pos);

        return new PickRay (eye_pos, direction);
    }


    protected void addPlanetLinks()
    {
        // Links every star to every planet: 1 star and 8 planets give 8 blue lines, 2 stars and 8
        // planets give 16.
        LinkedList stars = solarSystem.getStars();
        Iterator iStars = stars.iterator();
        while (iStars.hasNext())
        {
            Star star = (Star)iStars.next();

            LinkedList planets = solarSystem.getPlanets();
            Iterator iPlanets = planets.iterator();
            while (iPlanets.hasNext())
            {
                Planet planet = (Planet)iPlanets.next();
                addLink(star, planet, Color.BLUE);
            }
        }

    }

    protected void addGateLinks()
    {
        // Every ordered pair of distinct gates gets a line, so each pair is drawn twice: 3 gates
        // give 6 lines, and n gates give n*(n-1).
        LinkedList fromList = solarSystem.getStargates();
        Iterator iFrom = fromList.iterator();
        while (iFrom.hasNext())
        {
            SolarObject from = (SolarObject)iFrom.next();

            LinkedList toList = solarSystem.getStargates();
            Iterator iTo = toList.iterator();
            while (iTo.hasNext())
            {
                SolarObject to = (SolarObject)iTo.next();
                // Identity comparison skips only a gate's link to itself; two distinct gates at
                // equal coordinates still get a zero-length line.
                if (to != from)
                    addLink(from, to, Color.GREEN);
            }
        }
    }

    protected void addLink(SolarObject from, SolarObject to, Color lc)
    {

        float vert1[];
        vert1 = new float[6];
        // Six floats hold the two endpoints, from then to, narrowed from double to float.
        vert1[0] = (float)from.getX();
        vert1[1] = (float)from.getY();
        vert1[2] = (float)from.getZ();
        vert1[3] = (float)to.getX();
        vert1[4] = (float)to.getY();
        vert1[5] = (float)to.getZ();

        LineAttributes att = new LineAttributes();
        att.setLineAntialiasingEnable(true);
        att.setLineWidth(0.02f);

        Appearance appearance = new Appearance();
        Color3f color = new Color3f(lc);
        // No Material is set, so the line is unlit and drawn in this flat colour.
        ColoringAttributes ca1 = new ColoringAttributes(color, ColoringAttributes.SHADE_FLAT );
        appearance.setColoringAttributes(ca1);
        appearance.setLineAttributes(att);

        // Two vertices make exactly one segment.
        LineArray la = new LineArray(2,  GeometryArray.COORDINATES | GeometryArray.NORMALS);

        la.setCoordinates(0, vert1);
        la.setNormals(0, vert1);

        Shape3D shape = new Shape3D(la, appearance);

        // Wrapped in a BranchGroup so it can be added to displayGroup while displayGroup is live.
        BranchGroup gn = new BranchGroup();
        gn.setCapability(BranchGroup.ALLOW_DETACH);
        gn.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        gn.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        gn.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

        gn.addChild(shape);
        displayGroup.addChild(gn);
    }
    
    protected void addBookmark(double x, double y, double z, double radius)
    {
        Bookmark bm = new Bookmark();
        // Input coordinates are divided by 50e9 and stored with x and z swapped, so (1e11, 0,
        // 5e10) lands at scene (1, 0, 2); the radius is divided by 5e7, so 1e8 becomes 2 units.
        bm.setX(z/50e9);
        bm.setY(y/50e9);
        bm.setZ(x/50e9);
        bm.setRadius(radius/5e7);
        // The radius is truncated to a whole number for the name, and its digits are grouped in
        // threes from the right with dots: 1234567 becomes 1.234.567.
        String r = Long.toString(new Double(radius).longValue());
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<r.length(); i++)
        {
            char c = r.charAt(r.length()-i-1);
            sb.insert(0, c);
            // A dot goes in after every third digit counted from the right, but not in front of
            // the leftmost digit: for 1000 the steps give 0, 00, 000, .000 and then 1.000.
            if (i % 3==2 && i<r.length()-1)
            {
                sb.insert(0, '.');
            }
        }
        bm.setName("BM["+sb.toString()+" km]");

        System.out.println("Adding to scene: "+bm.getName());
        
        // The bookmark sphere uses the scaled radius and 60 divisions, with generated normals so
        // the material is lit.
        Sphere displayed = new Sphere((float)bm.getRadius(), Sphere.GENERATE_NORMALS | Sphere.GENERATE_TEXTURE_COORDS, 60);
        displayed.setUserData(bm);

        Appearance appearance = new Appearance();
        Material m = getMaterial(bm);
        if (m != null)
        {
            appearance.setMaterial(m);
        }
        // Blended at 0.5 transparency with source-alpha over an additive destination, so objects
        // behind the bookmark stay visible through it.
        TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.5f,TransparencyAttributes.BLEND_SRC_ALPHA, TransparencyAttributes.BLEND_ONE);
        appearance.setTransparencyAttributes(ta);

        displayed.setAppearance(appearance);

        Transform3D myLoc = new Transform3D();
        myLoc.set(new Vector3d(bm.getX(), bm.getY(), bm.getZ()));

        TransformGroup transGroup = new TransformGroup(myLoc);
        transGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        transGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        BranchGroup bookmarkGroup = new BranchGroup();
        bookmarkGroup.setCapability(BranchGroup.ALLOW_DETACH);
        bookmarkGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        bookmarkGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        bookmarkGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

        bookmarkGroup.addChild(transGroup);
        transGroup.addChild(displayed);

        Color3f color = new Color3f(new Color(255,100,100));
        // The label sits at half the radius on each axis, inside the large sphere; for radius 2
        // that is (1, 1, 1).
        Label3D label = new Label3D(bm.getName(), new Point3f(displayed.getRadius()/2, displayed.getRadius()/2, displayed.getRadius()/2), color, "Arial", 10, Font.BOLD);
        transGroup.addChild(label);

        // small sphere marking the center point
        displayed = new Sphere(0.1f);
        displayed.setUserData(bm);
        appearance = new Appearance();
        m = getMaterial(bm);
        if (m != null)
        {
            appearance.setMaterial(m);
        }
        displayed.setAppearance(appearance);
        transGroup.addChild(displayed);
        
        // Compiled before it is added, while bookmarkGroup is not yet live.
        bookmarkGroup.compile();
        
        // Follows the same order as setSolarSystem: root is taken off, the bookmark branch goes
        // into displayGroup, and root is recompiled and put back.
        detachRoot();
        displayGroup.addChild(bookmarkGroup);
        
        root.compile();
        attachRoot();
    }
}
