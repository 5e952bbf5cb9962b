package app.camera.video;

/*
 * Recording profile that keeps the default capabilities apart from a few flags.
 */
public class AudioOnlyProfile extends DefaultVideoCaps implements VideoCapabilities {

    /**
     * Only isLiveStream, isDefaultProfile and isLocalOnly are overridden. Every other capability
     * comes from DefaultVideoCaps.
     */
    @Override
    public boolean isLiveStream() { return true; }

    /**
     * @return Is the default or primary profile
     */
    @Override
    public boolean isDefaultProfile(){
        return CapabilityChecks.matchesDefault( this );
    }

    /**
     * @return Only internal device storage is accessible
     */
    @Override
    public boolean isLocalOnly(){
        return true;
    }

}
