/*
 * Holds the description of one project as a mutable in-memory record. It keeps scalar settings
 * (media and control values, server size, forum flag, current visibility list, map extent), text
 * and image metadata, and ordered lists of named items. Callers grow the lists with the add
 * methods and read entries back by zero-based position with the matching get and count methods.
 * Road, vehicle, fly-path, discussion and photo entries are created empty, so a caller fills each
 * one through the object its getter returns. Every setter, add method and clearSlides is
 * synchronized on the instance; the getters are not.
 */
package zaltaro;

import java.util.ArrayList;

public class ProjectInfo {
	/**
	 * Scalar settings stay at zero until a setter runs, and no setter checks the range of its
	 * value.
	 */
	private int video = 0;
	private int audio = 0;
	private int control = 0;
	private int serverWidth = 0;
	private int serverHeight = 0;
	
	/**
	 * Stored as a raw byte and returned unchanged; this class gives no meaning to particular
	 * values.
	 */
	private byte forumReadOnly = 0;
	/**
	 * A plain int with no link to mVisibilityLists; it is never checked against
	 * getVisibilityListCount().
	 */
	private int currentVisibilityList = 0;
	
	/**
	 * Counts kept apart from the lists: getDiscussionCount and getPhotoCount return these values,
	 * not mDiscussions.size() or mPhotos.size(), so they stay at zero unless their setters are
	 * called.
	 */
	private int discussionCount = 0;
	private int photoCount = 0;
	
	/**
	 * Four independent values; nothing checks that an origin is below its matching end.
	 */
	private double latitudeOrigin = 0;
	private double latitudeEnd = 0;
	private double longitudeOrigin = 0;
	private double longitudeEnd = 0;
	
	// project info
	private String mTitle = "";
	private String mURL = "";
	private String mDescription = "";
	private String mCopyright = "";
	/**
	 * Null until setImage runs, so getImage can return null.
	 */
	private byte mImage[] = null;
	
	/**
	 * Each list keeps insertion order, and the index a getter takes is that position; duplicate
	 * entries are kept.
	 */
	private ArrayList<String> mCameras = new ArrayList<String>();
	private ArrayList<RoadInfo> mRoads = new ArrayList<RoadInfo>();
	private ArrayList<VehicleInfo> mVehicles = new ArrayList<VehicleInfo>();
	private ArrayList<FlyPathInfo> mFlyPaths = new ArrayList<FlyPathInfo>();
	private ArrayList<String> mScripts = new ArrayList<String>();
	private ArrayList<String> mScenarii = new ArrayList<String>();
	private ArrayList<String> mContexts = new ArrayList<String>();
	private ArrayList<DiscussionInfo> mDiscussions = new ArrayList<DiscussionInfo>();
	private ArrayList<String> mSlides = new ArrayList<String>();
	private ArrayList<PhotoInfo> mPhotos = new ArrayList<PhotoInfo>();
	private ArrayList<String> mVisibilityLists = new ArrayList<String>();
	
	public ProjectInfo(){
		
	}
	
	/**
	 * Appends a default RoadInfo at index getRoadCount() - 1; for example, the third call places
	 * it at index 2, where getRoad(2) reaches it for filling.
	 */
	public synchronized void addRoad() {
		mRoads.add(new RoadInfo());
	}

	public synchronized void addVehicle() {
		mVehicles.add(new VehicleInfo());
	}

	public synchronized void addFlyPath() {
		mFlyPaths.add(new FlyPathInfo());
	}

	/**
	 * Null names are accepted, since ArrayList allows null elements.
	 */
	public synchronized void addCamera(String mName) {
		mCameras.add(mName);
	}

	public synchronized void addScript(String mName) {
		mScripts.add(mName);
	}

	public synchronized void addScenario(String mName) {
		mScenarii.add(mName);
	}

	public synchronized void addContext(String mName) {
		mContexts.add(mName);
	}

	public synchronized void addVisibility(String mName) {
		mVisibilityLists.add(mName);
	}

	public synchronized void addDiscussion() {
		mDiscussions.add(new DiscussionInfo());
	}

	public synchronized void addSlide(String mName) {
		mSlides.add(mName);
	}

	public synchronized void addPhoto() {
		mPhotos.add(new PhotoInfo());
	}

	/**
	 * Slides are the only list that can be emptied; every other list only grows.
	 */
	public synchronized void clearSlides() {
		mSlides.clear();
	}

	public synchronized void setCurrentVisibilityList(int currentVisibilityList) {
		this.currentVisibilityList = currentVisibilityList;
	}

	public synchronized void setForumReadOnly(byte forumReadOnly) {
		this.forumReadOnly = forumReadOnly;
	}

	public synchronized void setVideo(int video) {
		this.video = video;
	}
	
	public synchronized void setAudio(int audio) {
		this.audio = audio;
	}

	public synchronized void setControl(int control) {
		this.control = control;
	}

	public synchronized void setServerWidth(int width){
		this.serverWidth = width;
	}
	
	public synchronized void setServerHeight(int height){
		this.serverHeight = height;
	}
	
	public synchronized void setDiscussionCount(int discussionCount) {
		this.discussionCount = discussionCount;
	}
	
	public synchronized void setPhotoCount(int photoCount){
		this.photoCount = photoCount;
	}
	
	public synchronized void setLatitudeOrigin(double latitudeOrigin) {
		this.latitudeOrigin = latitudeOrigin;
	}
	
	public synchronized void setLatitudeEnd(double latitudeEnd) {
		this.latitudeEnd = latitudeEnd;
	}
	
	public synchronized void setLongitudeOrigin(double longitudeOrigin) {
		this.longitudeOrigin = longitudeOrigin;
	}
	
	public synchronized void setLongitudeEnd(double longitudeEnd) {
		this.longitudeEnd = longitudeEnd;
	}
	
	public synchronized void setTitle(String title) {
		this.mTitle = title;
	}
	
	public synchronized void setURL(String URL) {
		this.mURL = URL;
	}
	
	public synchronized void setDescription(String description) {
		this.mDescription = description;
	}
	
	public synchronized void setCopyright(String copyright) {
		this.mCopyright = copyright;
	}
	
	/**
	 * Keeps the caller's array reference, so later changes to that array show through getImage.
	 */
	public synchronized void setImage(byte[] image) {
		this.mImage = image;
	}	

	/**
	 * Every index getter throws IndexOutOfBoundsException, as ArrayList does, when i is negative
	 * or not below the list's size.
	 */
	public RoadInfo getRoad(int i) {
		return mRoads.get(i);
	}

	/**
	 * Reads through to the entry at i, so a road added by addRoad and not yet edited reports its
	 * freshly constructed state.
	 */
	public String getRoadName(int i) {
		return mRoads.get(i).getName();
	}
	
	public int getRoadIndex(int i){
		return mRoads.get(i).getIndex();
	}

	public VehicleInfo getVehicle(int i) {
		return mVehicles.get(i);
	}

	public String getVehicleName(int i) {
		return mVehicles.get(i).getName();
	}
	
	public int getVehicleIndex(int i){
		return mVehicles.get(i).getIndex();
	}
	
	public FlyPathInfo getFlyPath(int i) {
		return mFlyPaths.get(i);
	}

	public String getFlyPathName(int i) {
		return mFlyPaths.get(i).getName();
	}
	
	public int getFlyPathIndex(int i){
		return mFlyPaths.get(i).getIndex();
	}	

	public String getCamera(int i) {
		return mCameras.get(i);
	}

	public String getScript(int i) {
		return mScripts.get(i);
	}

	public String getScenario(int i) {
		return mScenarii.get(i);
	}

	public String getContext(int i) {
		return mContexts.get(i);
	}
	
	public String getVisibility(int i) {
		return mVisibilityLists.get(i);
	}

	public DiscussionInfo getDiscussion(int i) {
		return mDiscussions.get(i);
	}

	public String getDiscussionName(int i) {
		return mDiscussions.get(i).getName();
	}
	
	/**
	 * Narrows the entry's id with an int cast before returning it.
	 */
	public int getDiscussionId(int i) {
		return (int) mDiscussions.get(i).getId();
	}

	public int getDiscussionPointId(int i) {
		return (int) mDiscussions.get(i).getPointId();
	}
	
	public byte getDiscussionIsArea(int i) {
		return mDiscussions.get(i).getArea();
	}

	/**
	 * Returns the single slide name at position i.
	 */
	public String getSlides(int i) {
		return mSlides.get(i);
	}
	
	public int getCameraCount() {
		return mCameras.size();
	}
	
	public int getRoadCount() {
		return mRoads.size();
	}
	
	public int getVehicleCount() {
		return mVehicles.size();
	}
	
	public int getFlyPathCount() {
		return mFlyPaths.size();
	}
	
	public int getScriptCount() {
		return mScripts.size();
	}
	
	public int getScenariiCount() {
		return mScenarii.size();
	}
	
	public int getContextCount() {
		return mContexts.size();
	}
	
	public int getVisibilityListCount() {
		return mVisibilityLists.size();
	}
	
	public int getSlideCount() {
		return mSlides.size();
	}
	
	public int getCurrentVisibilityList() {
		return currentVisibilityList;
	}
	
	public byte getForumReadOnly() {
		return forumReadOnly;
	}
	
	public int getVideo() {
		return video;
	}
	
	public int getAudio() {
		return audio;
	}

	public int getControl() {
		return control;
	}
	
	public int getServerWidth(){
		return serverWidth;
	}
	
	public int getServerHeight(){
		return serverHeight;
	}
	
	/**
	 * Returns the value from setDiscussionCount, which can differ from the number of entries added
	 * with addDiscussion.
	 */
	public int getDiscussionCount() {
		return discussionCount;
	}
	public PhotoInfo getPhoto(int i) {
		return mPhotos.get(i);
	}

	public String getPhotoName(int i) {
		return mPhotos.get(i).getName();
	}

	public String getPhotoPass(int i) {
		return mPhotos.get(i).getPass();
	}

	public int getPhotoId(int i) {
		return (int) mPhotos.get(i).getId();
	}
	
	public int getPhotoColor(int i) {
		return mPhotos.get(i).getColor();
	}
	
	/**
	 * Returns the value from setPhotoCount; no method here returns mPhotos.size().
	 */
	public int getPhotoCount() {
		return photoCount;
	}
	
	public double getLatitudeOrigin() {
		return latitudeOrigin;
	}
	
	public double getLatitudeEnd() {
		return latitudeEnd;
	}
	
	public double getLongitudeOrigin() {
		return longitudeOrigin;
	}
	
	public double getLongitudeEnd() {
		return longitudeEnd;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getURL() {
		return mURL;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public String getCopyright() {
		return mCopyright;
	}
	
	/**
	 * Returns the stored reference itself, or null if no image was set.
	 */
	public byte[] getImage() {
		return mImage;
	}
}
