package com.garrafen.proscript;

import com.garrafen.proscript.firmware.FWFirmwarePackage;
import com.garrafen.proscript.firmware.FirmwarePackage;
import com.garrafen.proscript.firmware.FirmwareRestriction;
import com.garrafen.proscript.firmware.SRECFirmwarePackage;
import com.garrafen.proscript.input.ADCChannelValues;
import com.garrafen.proscript.input.ADCScanValues;
import com.garrafen.proscript.input.ButtonEvent;
import com.garrafen.proscript.input.Coordinate;
import com.garrafen.proscript.input.DebugCoordinate;
import com.garrafen.proscript.input.MagneticCardSwipe;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * Device represents a tablet that is currently attached to the
 * system.  Most information in the base device remains consistent
 * throughout a component life, but other processes could change
 * some of the properties.  If you have an object that represents a device
 * that is still owned by you but is not attached, it probably means it
 * changed state, and you should reopen it.
 */
public final class Device
{
    //internal native pointers, managed from native code
    private long ptr;
    private long driverPtr;
    private long driverDefinedPtr;

    private final String path;
    private final int productId;
    private final int vendorId;
    private final String model;
    private final String manufacturer;

    private final List<InputListener> listeners = new ArrayList<InputListener>();
    private final List<RawInputListener> rawListeners = new ArrayList<RawInputListener>();

    /**
     * Values used with getPowerState and setPowerState.
     */
    public static final int POWER_STATE_NORMAL = 0;
    public static final int POWER_STATE_POWERDOWN = 1;
    public static final int POWER_STATE_STANDBY = 2;

    /**
     * Enables command mode
     */
    public static final int RUNMODE_COMMAND = 0;
    /**
     * Enabled raw input mode and raw touch mode
     */
    public static final int RUNMODE_TOUCH = 1;
    /**
     * Enables raw input mode and raw pen mode
     */
    public static final int RUNMODE_PEN = 2;
    /**
     * Enables firmware touch mode
     */
    public static final int RUNMODE_AUTOTOUCH = 4;
    /**
     * Enables command mode, screen clears to black
     */
    public static final int RUNMODE_TOUCHSINGLE = 8;
    /**
     * Enables raw input mode, screen clears to black, raw touch mode and streaming events in mode 2 form
     */
    public static final int RUNMODE_TOUCHSTREAM = 10;
    /**
     * Enables command mode, all pen events added to pen FIFO before button down resolution
     */
    public static final int RUNMODE_PENSINGLE = 16;
    /**
     * Enables raw input mode, all pen events added to pen FIFO before button down resolution,
     * raw pen mode and streaming events in mode 2 form
     */
    public static final int RUNMODE_PENSTREAM = 18;
    /**
     * Enables raw input mode, 'official' host driver mode, raw pen mode, and streaming events in mode
     * 2 form
     */
    public static final int RUNMODE_PENCONTINUOUS = 20;

    /**
     * Text is aligned left on the screen (text starts drawing at the position specified)
     */
    public static final int TEXTALIGN_LEFT = 0;
    /**
     * Text is aligned right on the screen (text ends drawing at the position specified)
     */
    public static final int TEXTALIGN_RIGHT = 1;
    /**
     * Text is aligned center on the screen (text is centered on the position specified)
     */
    public static final int TEXTALIGN_CENTER = 2;

    /**
     * When passed into setStartupMode will discard unsaved changes
     */
    public static final int DEVICE_DISCARD_CHANGES = 0;
    /**
     * When passed into setStartupMode will save all changes
     */
    public static final int DEVICE_SAVE_CHANGES = 1;
    /**
     * When passed into setStartupMode will reset the device to factory settings.
     */
    public static final int DEVICE_FACTORY_RESET = 0x5A;
    
    public static final int SIMULATE_COORD_DISPLAY_SPACE = 1;
    public static final int SIMULATE_COORD_DEVICE_SPACE = 2;

    //16 color palette, pixel index 1 is the transparent pixel
    private final IndexColorModel colorModel4Bit = new IndexColorModel(4,16,
    		new int[]{  0x000000,/*BLACK*/ 0x800000,/*DARKRED*/ 0x008000,/*DARKGREEN*/ 0x808000,/*DARKYELLOW*/
    					0x000080,/*DARKBLUE*/ 0x800080,/*DARKMAGENTA*/ 0x008080,/*DARKCYAN*/ 0x808080,/*DARKGRAY*/
    					0xC0C0C0,/*GRAY*/ 0xFF0000,/*RED*/ 0x00FF00,/*GREEN*/ 0xFFFF00,/*YELLOW*/ 0x0000FF,/*BLUE*/
    					0xFF00FF,/*MAGENTA*/ 0x00FFFF,/*CYAN*/ 0xFFFFFF/*WHITE*/ },0,false,1,DataBuffer.TYPE_BYTE);

    /**
     * Constructor for a Device object based on information from the
     * driver to the native framework.  DO NOT CALL THIS CONSTRUCTOR
     * unless you know what you're doing.
     *
     * @param path path to the device on the USB bus
     * @param productId USB product id
     * @param vendorId USB vendor id
     * @param model model name of the device
     * @param manufacturer manufacturer of the device
     */
    private Device(final String path,
			final int productId, final int vendorId,
			final String model, final String manufacturer)
    {
        // The constructor is private, so instances are created only in this class or through JNI.
        this.path = path;
        this.productId = productId;
        this.vendorId = vendorId;
        this.model = model;
        this.manufacturer = manufacturer;
    }

    /*
     * Provides a human-readable string representation of the device
     *
     * @see java.lang.Object#toString()
     * @return string representation of the device
     */
    @Override
    public String toString()
    {
        // The IDs are printed in lowercase hex, zero-padded to 4 digits. Vendor 122 (0x7A) shows
        // as "007a", giving "manufacturer model (007a:pid)".
        final StringBuilder sb = new StringBuilder(), pid = new StringBuilder(Integer.toString(productId,16)), vid = new StringBuilder(Integer.toString(vendorId,16));
        while (pid.length() < 4)
            pid.insert(0,'0');
        while (vid.length() < 4)
            vid.insert(0,'0');
        sb.append(manufacturer).append(' ').append(model);
        sb.append(" (").append(vid).append(':').append(pid).append(')');
        return sb.toString();
    }

    /*
     * Opens a device in preparation for accessing / modifying it.
     * Native code will throw an IOException if the device cannot be opened.
     *
     * @throws IOException if the device is not found.
     */
    public native void open() throws java.io.IOException;
    public native byte[] getUuid() throws java.io.IOException;
    /**
     * Gets the GUID for NDID Devices (GEN II).  This is different than the
     * UUID which is in use with existing products.
     * @return a 16 byte array representing the GUID
     * @throws IOException thrown if a communication error occurs while trying
     *         to get the data.
     */
    public native byte[] getGENIIGuid() throws java.io.IOException;
    /**
     * Sets the GUID for NDID Devices (GEN II).  This is different than the
     * UUID which is in use with existing products.
     * @param GUID a 16 byte array representing the GUID
     * @throws IOException thrown if a communication error occurs while trying
     *         to perform the request
     */
    public native void setGENIIGuid(byte[] GUID) throws java.io.IOException;
    //returns the state of the open flag for this device
    public native boolean isOpen();
    //returns the state of the button
    public native boolean isButtonDown();
    public native Capabilities getCapabilities() throws java.io.IOException;
    public native Display getDisplayInfo() throws java.io.IOException;
    public native DisplaySettings getDisplaySettings() throws java.io.IOException;
    public native CoordinateRange getCoordinateRange() throws java.io.IOException;
    public native Version getVersionInfo() throws java.io.IOException;
    @Deprecated
    public native Region[] getRegions() throws java.io.IOException;
    public native void read() throws java.io.IOException;
    public native void close() throws java.io.IOException;
    public native byte[] getErrorCorrectionTable() throws java.io.IOException;
    public native String getSerialNumber() throws java.io.IOException;
    public native int getPowerState() throws java.io.IOException;
    public native OperatingModes getOperatingModes() throws java.io.IOException;
    public native GeneralParameters getGeneralParameters() throws java.io.IOException;
    public native FrequencyAmplitude getFrequencyAmplitude() throws java.io.IOException;
    public native byte[] getAsicRegister() throws java.io.IOException;
    public native PenParameters getPenParameters() throws java.io.IOException;
    public native OutputConfiguration getOutputConfiguration() throws java.io.IOException;
    public native void setOutputConfiguration(OutputConfiguration config) throws java.io.IOException;
    public native PeripheralConfiguration getPeripheralConfiguration() throws java.io.IOException;
    public native void setPeripheralConfiguration(PeripheralConfiguration config) throws java.io.IOException;
    public native int getResourceIndex() throws java.io.IOException;
    public native void setResourceIndex(int resourceIndex) throws java.io.IOException;
    public native ResourceInfo getResourceInfo() throws java.io.IOException;
    public native ResourceAvailability getResourceAvailability() throws java.io.IOException;
    public native Resource getResource() throws java.io.IOException;
    /**
     * Private, so it is reached only through setResource, which always runs the graphic conversion
     * first.
     */
    private native void setResourceImpl(Resource resource) throws java.io.IOException;
    public native void deleteResource(int index) throws java.io.IOException;
    
    public native int getRegionIndex() throws java.io.IOException;
    public native void setRegionIndex(int region) throws java.io.IOException;
    public native Region getDeviceRegion() throws java.io.IOException;
    public native Region[] getDeviceRegions() throws java.io.IOException;
    public native void setDeviceRegion(Region region) throws java.io.IOException;
    public native void deleteDeviceRegion(int index) throws java.io.IOException;
    
    public native int getScreenIndex() throws java.io.IOException;
    public native void setScreenIndex(int screen) throws java.io.IOException;
    public native Screen getScreen() throws java.io.IOException;
    public native void setScreen(Screen screen) throws java.io.IOException;
    public native void deleteScreen(int index) throws java.io.IOException;
    public native void modifyScreen(ScreenModify modify) throws java.io.IOException;
    public native ScreenRegionInfo getScreenRegionInfo() throws java.io.IOException;
    
    public native int getActiveScreen() throws java.io.IOException;
    public native void setActiveScreen(int screenIndex) throws java.io.IOException;
    public native CalibrationData getCalibrationData() throws java.io.IOException;
    public native void setCalibrationData(CalibrationData data) throws java.io.IOException;
    public native DeviceStatus getDeviceStatus() throws java.io.IOException;
    public native void clearLastError() throws java.io.IOException;
    public native TouchParameters getTouchParameters() throws java.io.IOException;
    public native CalibrationState getCalibrationState() throws java.io.IOException;
    public native int getContactCountMaximum() throws java.io.IOException;
    public native Configuration getConfiguration() throws java.io.IOException;
    @Deprecated
    public native Region[] getDefaultRegions() throws java.io.IOException;

    public native void restoreDefaultRegions() throws java.io.IOException;
    public native void setRunMode(int mode) throws java.io.IOException;
    public native void setSerialNumber(String sn) throws java.io.IOException;
    public native void clearScreen() throws java.io.IOException;
    @Deprecated
    public native void deleteRegion(int regionId) throws java.io.IOException;
    public native void setDisplaySettings(DisplaySettings settings) throws java.io.IOException;
    public native void setDeviceConfiguration(Configuration conf) throws java.io.IOException;
    public native void setFrequencyAmplitude(FrequencyAmplitude fa) throws java.io.IOException;
    public native void setPowerState(int powerState) throws java.io.IOException;
    /**
     * Private, so firmware pages are sent only through updateFirmwareFromPackage after
     * restrictions were checked.
     */
    private native void setFirmwarePage(FirmwarePage page) throws java.io.IOException;
    private native void setFirmwareComplete() throws java.io.IOException;
    public native void setErrorCorrectionTable(byte[] ect) throws java.io.IOException;
    public native void setStartupMode(int mode) throws java.io.IOException;
    public native void setGeneralParameters(GeneralParameters gp) throws java.io.IOException;
    public native void asicReset(boolean reset) throws java.io.IOException;
    public native void setAsicRegister(byte addr,byte data) throws java.io.IOException;
    public native void setPenParameters(PenParameters pp) throws java.io.IOException;
    public native void setTouchParameters(TouchParameters parameters) throws java.io.IOException;
    public native void setPrimaryRegion(int region) throws java.io.IOException;
    public native void writeDisplayChunk(DisplayChunk chunk) throws java.io.IOException;
    @Deprecated
    public native void setRegion(Region region) throws java.io.IOException;
    @Deprecated
    public native void updateRegion(Region region) throws java.io.IOException;
    @Deprecated
    public native void saveRegions(boolean deleteExisting) throws java.io.IOException;
    /**
     * Saves screens and regions.
     * @param mode if non zero will clear all screens and regions from the SmartFlash
     * @throws IOException if there is a communication issue
     */
    public native void saveScreensRegions(int mode) throws java.io.IOException;
    //starts the touch calibration and waits for it to finish
    public native void calibrate() throws java.io.IOException;
    //cancels a touch calibration that is active
    public native void cancelCalibration() throws java.io.IOException;
    public native void drawText(String text,int x,int y,int textOptions,boolean erase);
    public native int getTextWidth(String text);
    public native int getTextHeight(String text);
    /**
     * For NDID interfaces, gets the configuration descriptor. This is used
     * to check the revision number on the tuning for an NDID device.
     * @return the configuration descriptor
     * @throws IOException if there is a communication issue
     */
    public native int getGENIIConfiguration() throws java.io.IOException;
    /**
     * Sets the proscript identifier for NDID interfaces.
     * @param pid proscript identifier visible as the Resonant ID in the settings.
     */
    public native void setGENIIPID(int pid) throws java.io.IOException;//For newer NDID hardware
    /**
     * Requests the driver to start tuning the device.
     */
    public native void GENIITune();
    /**
     * Aborts a tuning session if one is in progress.
     */
    public native void GENIIAbortTune();
    /**
     * Returns the tuning status of the device.
     */
    public native TuningStatus getGENIITuningStatus() throws java.io.IOException;
    public native String getDriverName() throws java.io.IOException;
    public native void setProscriptMode(boolean mode) throws java.io.IOException;
    public native void setEasyscriptMode(boolean mode) throws java.io.IOException;

    /**
     * Adds an InputListener to the device object.  An InputListener allows you to
     * respond to input on the device.
     *
     * @param l InputListener to add
     */
    public void registerInputListener(final InputListener l)
    {
        // Duplicates are allowed; a listener added twice receives each event twice.
        listeners.add(l);
    }

    /**
     * Removes an InputListener from the device object.  This callback
     * should uninstall an InputListener from the device.
     *
     * @param l InputListener to remove
     */
    public void unregisterInputListener(final InputListener l)
    {
        // This removes only the first matching registration; a listener added twice stays
        // registered once.
        listeners.remove(l);
    }

    /**
     * Adds a RawInputListener to the device object.  A RawInputListener
     * allows you to respond to raw data received on the device.
     *
     * @param l RawInputListener to add
     */
    private void registerRawInputListener(final RawInputListener l)
    {
        rawListeners.add(l);
    }

    /**
     * Removes a RawInputListener from the device object.  This callback
     * should uninstall a RawInputListener from the device.
     *
     * @param l RawInputListener to remove
     */
    private void unregisterRawInputListener(final RawInputListener l)
    {
        rawListeners.remove(l);
    }

    private void pushCoordinateEvent(final Coordinate c)
    {
        // Listeners are called in registration order. A listener that registers or unregisters
        // during dispatch makes the iteration throw ConcurrentModificationException.
        for (final InputListener l : listeners)
            l.recieveCoordinateEvent(c);
    }

    private void pushMagneticCardSwipeEvent(final MagneticCardSwipe c)
    {
        for (final InputListener l : listeners)
            l.recieveMagneticStripEvent(c);
    }

    private void pushButtonEvent(final ButtonEvent e)
    {
        for (final InputListener l : listeners)
            l.receiveButtonEvent(e);
    }

    private void pushDebugCoordinateEvent(final DebugCoordinate c)
    {
        for (final InputListener l : listeners)
            l.recieveDebugCoordinateEvent(c);
    }

    private void pushADCScanValuesEvent(final ADCScanValues v)
    {
        for (final InputListener l : listeners)
            l.recieveADCScanValues(v);
    }

    private void pushADCChannelValuesEvent(final ADCChannelValues v)
    {
        for (final InputListener l : listeners)
            l.recieveADCChannelValues(v);
    }

    private void pushRawInputReport(final byte[] report)
    {
        // Same dispatch rules as the InputListener pushes, over the separate raw listener list.
        for (final RawInputListener l : rawListeners)
            l.receiveInputReport(report);
    }

    /**
     * Gets the 16 byte UUID of the device and returns it in a standard 8-4-4-4-12
     * form as specified in RFC 4122, Section 3.
     *
     * @return 36 character human-readable string matching the RFC
     * specification for a 128-bit UUID
     * @throws IOException if a problem occurs getting the UUID from the device
     */
    public String getUuidString() throws java.io.IOException
    {
        // getUuid must return at least 16 bytes; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        final byte[] uuid = getUuid();
        final StringBuilder sb = new StringBuilder();
        // Bytes are grouped 4-2-2-2-6, giving 32 hex digits plus 4 dashes, 36 characters in all.
        for (int i = 0; i < 4; i++)
            sb.append(getHexByte(uuid[i]));
        sb.append('-');
        for (int i = 4; i < 6; i++)
            sb.append(getHexByte(uuid[i]));
        sb.append('-');
        for (int i = 6; i < 8; i++)
            sb.append(getHexByte(uuid[i]));
        sb.append('-');
        for (int i = 8; i < 10; i++)
            sb.append(getHexByte(uuid[i]));
        sb.append('-');
        for (int i = 10; i < 16; i++)
            sb.append(getHexByte(uuid[i]));
        return sb.toString();
    }

    private String getHexByte(final byte c)
    {
        // Masking with 0xff avoids sign extension. (byte)0xAB is -85 and would otherwise print as
        // "ffffffab". The result is always two lowercase digits, so 0x05 gives "05".
        final String byteStr = Integer.toHexString(c & 0xff);
        if (byteStr.length() == 2)
            return byteStr;
        return "0" + byteStr;
    }

    private long getPtr()
    {
        return ptr;
    }

    private void setPtr(final long ptr)
    {
        this.ptr = ptr;
    }

    private long getDriverPtr()
    {
        return driverPtr;
    }

    private void setDriverPtr(final long driverPtr)
    {
        this.driverPtr = driverPtr;
    }

    private void setDriverDefinedPtr(final long driverDefinedPtr)
    {
        this.driverDefinedPtr = driverDefinedPtr;
    }

    private long getDriverDefinedPtr()
    {
        return driverDefinedPtr;
    }

    /**
     * Returns the device path for this device.  Not very useful to anyone but JNI
     *
     * @return the device path
     */
    public String getPath()
    {
        return path;
    }

    /**
     * Retrieves the product ID of this device.
     *
     * @return product ID of this device
     */
    public int getProductId()
    {
        return productId;
    }

    /**
     * Retrieves the vendor ID of this device.
     *
     * @return vendor ID of this device
     */
    public int getVendorId()
    {
        return vendorId;
    }

    /**
     * Retrieves the model of this device (human-readable string).
     *
     * @return model of this device
     */
    public String getModel()
    {
        return model;
    }

    /**
     * Retrieves the manufacturer of this device (human-readable string).
     *
     * @return manufacturer of this device
     */
    public String getManufacturer()
    {
        return manufacturer;
    }

    /**
     * Writes a BufferedImage to the default region in the device.
     *
     * @param x x offset of image
     * @param y y offset of image
     * @param image BufferedImage to write
     */
    public void writeImage(final int x,final int y,final BufferedImage image) throws java.io.IOException
    {
        // 32 exceeds every depth this method dispatches on (1, 4, 24), so the display and the
        // image type decide the depth.
        writeImage(x,y,image,32);
    }

    /**
     * Writes a BufferedImage to the default region in the device.
     *
     * @param x x offset of image
     * @param y y offset of image
     * @param image BufferedImage to write
     * @param targetDepth if the image is of a different color depth, the colors should be
     * reduced by this depth. Supported depths are 1, 4 and 24. This is additionally
     * limited to a color format that the device supports.
     */
    public void writeImage(final int x,final int y,final BufferedImage image, int targetDepth) throws java.io.IOException
    {
    	final Display d = getDisplayInfo();
    	int bitDepth = d.getColorDepth();
    	// The effective depth is the lowest of the requested depth, the display depth and the
    	// image-type depth below.
    	bitDepth = (targetDepth < bitDepth) ? targetDepth : bitDepth;
    	// The origin may be anywhere from 0 to the display size inclusive. The next check still
    	// requires x + image width <= display width: on a 240-wide display, a 40-wide image can
    	// start at x = 200 at most.
    	if (x < 0 || x > d.getWidth() || y < 0 || y > d.getHeight())
    		throw new java.io.IOException("Coordinates out of range: " + x + "," + y);
    	if ((x + image.getWidth()) > d.getWidth() || (y + image.getHeight()) > d.getHeight())
    		throw new java.io.IOException("Image would draw off screen.");

    	int imageDepth = 24;
		// RGB-type images count as 24-bit and gray or indexed ones as 4-bit. Any other type,
		// TYPE_BYTE_BINARY included, is treated as 1-bit.
		switch (image.getType())
		{
				case BufferedImage.TYPE_INT_RGB:
				case BufferedImage.TYPE_INT_ARGB :
				case BufferedImage.TYPE_INT_ARGB_PRE :
				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_4BYTE_ABGR :
				case BufferedImage.TYPE_4BYTE_ABGR_PRE:
				case BufferedImage.TYPE_USHORT_565_RGB:
				case BufferedImage.TYPE_USHORT_555_RGB:
					imageDepth = 24;
					break;
				case BufferedImage.TYPE_BYTE_GRAY:
				case BufferedImage.TYPE_USHORT_GRAY:
				case BufferedImage.TYPE_BYTE_INDEXED :
					imageDepth = 4;
					break;
				default://black:white
					imageDepth = 1;
		}
		bitDepth = (imageDepth < bitDepth) ? imageDepth : bitDepth;
		// Any depth other than 4 or 24, including one reported by the display that is not listed
		// here, ends up in the black-white path.
		switch (bitDepth)
		{
			case 4:
				writeImageGray(x,y,image);
				break;
			case 24:
				writeImageColor(x,y,image);
				break;
			case 1:
			default://convert to black and white
				writeImageBlackWhite(x,y,image);
		}
    }

    /**
     * <p>Sets a resource on the device, with the same constraints as the
     * C API. The type of resource is determined by the class you
     * pass in and the resource index is taken from the object as well.</p>
     * <p>This overloaded version of setResource provides a translation for colors to
     * match the color depth of the device when a ResourceGraphic Object is passed in.</p>
     *
     * @param resource resource to write to the device
     * @throws IOException if a problem is encountered anywhere during processing
     */
    public void setResource(final Resource resource) throws java.io.IOException
    {
		if (resource instanceof ResourceGraphic)
		{
			final ResourceGraphic resourceG = (ResourceGraphic)resource;
			final BufferedImage image = resourceG.getGraphic();
			if (image!=null)
			{
				BufferedImage imgConvert;
				final Capabilities c = getCapabilities();
				// Only a 4-bit device gets the 16-color palette below. Every other reported depth
				// is converted to a 1-bit image.
				if (c.getColorDepth() == 1)
					imgConvert = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_BINARY);
				else if (c.getColorDepth() == 4)
					imgConvert = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_BINARY,colorModel4Bit);
				else
					imgConvert = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_BINARY);
				// Drawing over white flattens any transparency before reduction to the indexed
				// palette, so transparent areas become white.
				imgConvert.createGraphics().drawImage(image,0,0,Color.WHITE,null);
				// This replaces the graphic on the caller's own ResourceGraphic, so that object
				// holds the converted image after the call.
				resourceG.setGraphic(imgConvert);
			}
		}
		setResourceImpl(resource);// setResourceImpl calls down to the C driver functions to make this happen.
    }

    /**
     * Writes the specified image to the specified x, y position in 24 bit color.
     *
     * @param x - The x position where the origin of the image will be at
     * @param y - The y position where the origin of the image will be at
     * @param image - BufferedImage to write.
     * @throws java.io.IOException thrown if the graphic update fails
     */
    private void writeImageColor(final int x,final int y,final BufferedImage image) throws java.io.IOException
    {
		final int TILE_SIZE = 26;//size of the slice that will fit in the transport
    	// Each 26x26 tile packs to 26 * 26 * 3 = 2028 bytes, which fits in this 2039-byte buffer;
    	// 27x27 would need 2187. The buffer is reused for every tile, so for a smaller edge tile
    	// only the first width * height * 3 bytes are meaningful.
    	byte[] buffer = new byte[2039];
		for (int iX=0; iX<image.getWidth(); iX+=TILE_SIZE)
		{
			for (int iY=0; iY<image.getHeight(); iY+=TILE_SIZE)
			{
				// Edge tiles are cut to what remains. A 100-pixel-wide image gives tiles at 0, 26,
				// 52 and 78, and the last is 22 wide.
				final int width = (iX + TILE_SIZE <= image.getWidth()) ? TILE_SIZE : (image.getWidth() - iX);
				final int height = (iY + TILE_SIZE <= image.getHeight()) ? TILE_SIZE : (image.getHeight() - iY);
				final BufferedImage tile = image.getSubimage(iX, iY, width, height);
				packColorRaster(buffer, tile);
				writeDisplayChunk(new DisplayChunk(iX + x, iY + y, tile.getWidth(), tile.getHeight(),(byte)24, buffer));
			}
		}
    }

    /**
     * packColorRaster is used by write image after data has been chunked into smaller pieces,
     * this packs the data into blocks that will fit through the limited size of the transport.
     * @param buffer	the buffer the packed image data is going into
     * @param tile		tiled up portion of the image that is being packed up for sending
     */
    private void packColorRaster(final byte[] buffer, BufferedImage tile)
    {
    	int color;
    	int pos = 0;
		// This packs in column-major order, x outer and y inner, matching the gray and black-white
		// paths.
		for (int x=0; x< tile.getWidth(); x++) {
			for (int y=0; y<tile.getHeight(); y++)
			{
				color = tile.getRGB(x, y);
				// getRGB returns default sRGB ARGB, so the alpha byte is dropped and only R, G, B
				// are written, 3 bytes per pixel.
				buffer[pos++] = (byte)((color & 0x00FF0000) >> 16);
				buffer[pos++] = (byte)((color & 0x0000FF00) >>  8);
				buffer[pos++] = (byte)(color & 0x000000FF);
		    }
		}
    }

    /**
     * Writes the specified image to the specified x, y position in 4 bit gray-scale.
     * this is a two pass operation.<br/>
     *  - You need to reduce the image to a 4 bit bitmap <br/>
     *  - you need to send it down to the device in small pieces like you would a color image <br/>
     *
     * @param x - The x position where the origin of the image will be at
     * @param y - The y position where the origin of the image will be at
     * @param img - {@link BufferedImage} to write.
     * @throws java.io.IOException thrown if the graphic update fails
	 */
    private void writeImageGray(final int x,final int y,final BufferedImage img) throws java.io.IOException
    {
    	BufferedImage image;
    	// A 4-bit TYPE_BYTE_BINARY image is sent as is. Its raster values are used directly as
    	// gray levels, whatever palette that image carries.
    	if (img.getType() == BufferedImage.TYPE_BYTE_BINARY && img.getSampleModel().getSampleSize()[0] == 4)
    		image = img;
    	else
    	{
	    	// This is a 16-step gray ramp, so the palette index equals the gray level, from 0
	    	// (black) to 15 (0xF0).
	    	byte[] samples = new byte[]{(byte)0x00,(byte)0x10,(byte)0x20,(byte)0x30,(byte)0x40,(byte)0x50,(byte)0x60,(byte)0x70,
	    								(byte)0x80,(byte)0x90,(byte)0xA0,(byte)0xB0,(byte)0xC0,(byte)0xD0,(byte)0xE0,(byte)0xF0};
			BufferedImage tmp = new BufferedImage(img.getWidth(),img.getHeight(),BufferedImage.TYPE_BYTE_BINARY,new IndexColorModel(4,16,samples,samples,samples));
			// Drawing into the indexed image maps each source color to the closest palette entry.
			// That makes the raster read below hold 0-15 values.
			tmp.getGraphics().drawImage(img,0,0,null);
			image = tmp;
    	}
    	int[] samples = new int[image.getWidth() * image.getHeight()];
    	image.getRaster().getPixels(0, 0, image.getWidth(), image.getHeight(), samples);
    	//pack the pixels, two 4 bit samples per byte
    	final int len = (int)Math.ceil(samples.length / 2.0);
    	byte[] buffer = new byte[len];
    	int i = 0;
    	// Pixels are packed column by column (x outer, y inner), so each run of whole columns is
    	// one contiguous range of the buffer. The chunking below depends on this order.
    	for (int iX=0; iX<image.getWidth(); iX++)
    	{
			for (int iY=0; iY<image.getHeight(); iY++)
			{
				int rasterPos = iY * image.getWidth() + iX;
				// Even pixel indices go to the low nibble and odd ones to the high nibble, so
				// pixel 0 sits in bits 0-3 of byte 0 and pixel 1 in bits 4-7. For example, i = 3
				// with sample 0xA gives buffer[1] |= 0xA0.
				buffer[i / 2] |= (i % 2 == 1) ? samples[rasterPos] << 4 : samples[rasterPos];
				i++;
			}
    	}
    	//send the packed data in column chunks that fit in the transport buffer
    	byte[] buf = new byte[2039];
    	// Each chunk is a vertical strip of whole columns sized to about 2039 pixels. For a height
    	// of 100, chunkWidth = ceil(20.39) = 21 columns and chunkSize = 21 * 100 / 2 = 1050 bytes.
    	int chunkWidth = (int)Math.ceil(2039.0 / image.getHeight());
    	// With an odd height, an odd strip width would end a strip in the middle of a byte, so the
    	// width is made even and every strip starts on a byte boundary.
    	if (image.getHeight() % 2 == 1 && chunkWidth % 2 == 1)
    		chunkWidth++;
    	int chunks = (int)Math.ceil(image.getWidth() / (double)chunkWidth);
    	int chunkSize = chunkWidth * image.getHeight()/2;
    	for (int chunk=0; chunk < chunks; chunk++)
    	{
    		// Because packing is column-major, strip number chunk starts exactly chunk * chunkSize
    		// bytes in. The last strip is clamped to the end of the packed buffer.
    		int start = chunk * chunkSize;
    		int end = start + chunkSize;
    		if (end > buffer.length)
    			end = buffer.length;
    		System.arraycopy(buffer,start,buf,0,end-start);
    		int remaining_width = (image.getWidth() - (chunkWidth * chunk) );
    		// The last strip may be narrower. With a width of 50 and chunkWidth 21, the strips are
    		// 21, 21 and 8 columns wide.
    		int cWidth = (remaining_width < chunkWidth) ? remaining_width : chunkWidth ;
    		// Every strip spans the full image height at the same y. Only x advances, by
    		// chunkWidth per strip.
    		writeDisplayChunk(new DisplayChunk(x + (chunkWidth * chunk),y , cWidth, image.getHeight(), (byte)4, buf));
    	}
    }

    /**
     * Writes the specified image to the specified x, y position in 1 bit black-white.
     * this is a two pass operation
     * - You need to reduce the image to a single bit bitmap
     * - you need to send it down to the device in small pieces like you would a color image
     * @param x - The x position where the origin of the image will be at
     * @param y - The y position where the origin of the image will be at
     * @param img - BufferedImage to write.
     * @throws java.io.IOException throw if the graphic update fails
     */
    private void writeImageBlackWhite(final int x,final int y,final BufferedImage img) throws java.io.IOException
    {
    	BufferedImage image;
    	if (img.getType() == BufferedImage.TYPE_BYTE_BINARY && img.getSampleModel().getSampleSize()[0] == 1)
    		image = img;
    	else
    	{
	    	// Index 0 is white (0xFF) and index 1 is black, so a set bit in the packed data means
	    	// a black pixel.
	    	byte[] samples = new byte[]{(byte)0xFF,(byte)0x00};
			BufferedImage tmp = new BufferedImage(img.getWidth(),img.getHeight(),BufferedImage.TYPE_BYTE_BINARY,new IndexColorModel(1,2,samples,samples,samples));
			tmp.getGraphics().drawImage(img,0,0,null);
			image = tmp;
    	}
    	int[] samples = new int[image.getWidth() * image.getHeight()];
    	image.getRaster().getPixels(0, 0, image.getWidth(), image.getHeight(), samples);
    	//pack the pixels
    	final int len = (int)Math.ceil(samples.length / 8.0);
    	int bitPos = 0;
    	int bytePos = 0;
    	byte[] buffer = new byte[len];
    	for (int iX=0; iX<image.getWidth(); iX++) {
			for (int iY=0; iY<image.getHeight(); iY++)
			{
				int rasterPos = iY * image.getWidth() + iX;
				// Bits are filled most significant first, so bitPos 0 lands in bit 7. They run on
				// across columns with no padding per column: a 10x3 image is 30 bits, or ceil(30 /
				// 8) = 4 bytes.
				buffer[bytePos] |= samples[rasterPos] << (7 - bitPos);
				bitPos++;
				 if (bitPos % 8 == 0)
				 {
					bitPos = 0;
					bytePos++;
				 }
		    }
		}
		// The 1-bit image goes out as one chunk without splitting. A 320x240 image is 9600 bytes.
		writeDisplayChunk(new DisplayChunk(x, y, image.getWidth(), image.getHeight(),(byte)1, buffer));
    }

    /**
     * Download the specified 32-bit Motorola S-record firmware update to this
     * device. Be sure to consult with the manufacturer before attempting any bulk
     * processing of firmware updates to devices.
     * <p>Do not attempt any firmware update unless explicitly given permission by the manufacturer.
     * <p>Do not fully disconnect the device or fully turn off the computer until the firmware
     * update process has successfully completed. Fully discharge and remove all power
     * from the device before continuing after completion of the firmware update.
     * @param stream InputStream containing Motorola S-record firmware data
     * @throws IOException thrown if the firmware update fails
     */
    public void updateFirmwareFromMot(final InputStream stream) throws java.io.IOException
    {
    	// A null callback means no progress or completion notifications are sent.
    	updateFirmwareFromMot(stream, null);
    }

    /**
     * Download the specified 32-bit Motorola S-record firmware update to this
     * device. Be sure to consult with the manufacturer before attempting any bulk
     * processing of firmware updates to devices.
     * <p>Do not attempt any firmware update unless explicitly given permission by the manufacturer.
     * <p>Do not fully disconnect the device or fully turn off the computer until the firmware
     * update process has successfully completed. Fully discharge and remove all power
     * from the device before continuing after completion of the firmware update.
     * @param stream InputStream containing Motorola S-record firmware data
     * @param callback instance of FirmwareListener which will receive firmware update progress
     * @throws IOException thrown if the firmware update fails
     */
    public void updateFirmwareFromMot(final InputStream stream, final FirmwareListener callback) throws java.io.IOException
    {
    	// The package class chooses the parser: S-record here, .fw in updateFirmwareFromFw.
    	final SRECFirmwarePackage pkg = new SRECFirmwarePackage();
    	updateFirmwareFromPackage(pkg,stream,callback);
    }

    /**
     * Download the specified firmware update to this
     * device. Be sure to consult with the manufacturer before attempting any bulk
     * processing of firmware updates to devices.
     * <p>Do not attempt any firmware update unless explicitly given permission by the manufacturer.
     * <p>Do not fully disconnect the device or fully turn off the computer until the firmware
     * update process has successfully completed. Fully discharge and remove all power
     * from the device before continuing after completion of the firmware update.
     * @param stream InputStream containing firmware data
     * @throws IOException thrown if the firmware update fails
     */
    public void updateFirmwareFromFw(final InputStream stream) throws java.io.IOException
    {
    	// A null callback means no progress or completion notifications are sent.
    	updateFirmwareFromFw(stream, null);
    }

    /**
     * Download the specified firmware update to this
     * device. Be sure to consult with the manufacturer before attempting any bulk
     * processing of firmware updates to devices.
     * <p>Do not attempt any firmware update unless explicitly given permission by the manufacturer.
     * <p>Do not fully disconnect the device or fully turn off the computer until the firmware
     * update process has successfully completed. Fully discharge and remove all power
     * from the device before continuing after completion of the firmware update.
     * @param stream InputStream containing firmware data
     * @param callback instance of FirmwareListener which will receive firmware update progress
     * @throws IOException thrown if the firmware update fails
     */
    public void updateFirmwareFromFw(final InputStream stream, final FirmwareListener callback) throws java.io.IOException
    {
    	final FWFirmwarePackage pkg = new FWFirmwarePackage();
    	updateFirmwareFromPackage(pkg,stream,callback);
    }
    

    /**
     * <p>Generates a digitizer event at the specified coordinates of the
     * specified pressure.</p>
     *
     * @param x x coordinate of event, if you are in display coordinate space the range will be 0 to screen.width.
     * 		  If you are in device coordinate space you should specify 0 - CoordinateRange.getX()
     * @param y y coordinate of event
     * @param pressure pressure of event
     * @param stylus if true simulate a stylus input, finger input otherwise.
     * @throws java.io.IOException thrown if communicating to the device fails
     */
    public native void simulatePenInput(int x, int y, int pressure, boolean stylus) throws java.io.IOException;

    /**
     * Gets a chunk of the display in device specific format.
     *
     * @param x x coordinate of the chunk
     * @param y y coordinate of the chunk
     * @param length of the chunk to get
     * @return the raw display data
     * @throws java.io.IOException thrown if getting the display contents failed
     */
    private native byte[] getDisplayBuffer(int x, int y, int length) throws java.io.IOException;
    
    
    public BufferedImage getDisplayContents() throws java.io.IOException
    {
    	final Display info = getDisplayInfo();
		// ARGB keeps the alpha byte read back from the display.
		final BufferedImage image = new BufferedImage(info.getWidth(),info.getHeight(),BufferedImage.TYPE_INT_ARGB);
        int x=0, y=0;
        while (x < info.getWidth() && y < info.getHeight())
        {
        	// Each request covers 256 bytes, which is 64 pixels at 4 bytes per pixel, starting at
        	// the current x, y.
        	byte[] buffer = getDisplayBuffer(x, y, 256);
        	for (int i=0; i<buffer.length; i+=4)
        	{
        		// The first byte of each 4-byte group is the highest, so the bytes are read as A,
        		// R, G, B.
        		int color = ((buffer[i]   & 0xFF) << 24 |
        			    	 (buffer[i+1] & 0xFF) << 16 |
        			    	 (buffer[i+2] & 0xFF) << 8 |
        			     	 (buffer[i+3] & 0xFF));
        		image.setRGB(x, y, color);
        		x++;
        		// The position walks row by row and wraps to the next row at the display width.
        		// The outer loop ends once y reaches the height.
        		if (x >= info.getWidth())
        		{
        			x = 0;
        			y++;
        		}
        	}
        }
        return image;
    }

    private native void setFeatureReport(byte[] buf) throws java.io.IOException;
    private native void getFeatureReport(byte[] buf) throws java.io.IOException;
    private native void setOutputReport(byte[] buf) throws java.io.IOException;

    /**
     * Updates a device by passing the device the pages from the firmware package. All
     * restrictions carried in the file are evaluated before starting the update.
     *
     * @param pkg the firmware package object to use, such as SRECFirmwarePackage or FWFirmwarePackage
     * @param stream the actual data stream read from the file
     * @param callback callback used for status notifications about the update state, can be null
     * @throws IOException thrown if there is a problem updating the firmware for any reason.
     */
	public void updateFirmwareFromPackage(FirmwarePackage pkg,InputStream stream,FirmwareListener callback) throws java.io.IOException
	{
		// The package parses the whole stream before its restrictions are queried, since the
		// restrictions are carried in the file.
		pkg.readStream(stream);
		boolean compatible = true;
		// Every restriction is evaluated even after one fails. No page is written unless all of
		// them pass.
		for (FirmwareRestriction r : pkg.getRestrictions()) {
			if (!r.meetsRestriction(this)) {
				compatible = false;
			}
		}
		if (!compatible) {
			throw new java.io.IOException("Firmware is not compatible with this device.");
		}
		
    	FirmwarePage page;
		int i = 0;
		// Pages are sent in the order nextPage yields them, until it returns null.
		while ((page = pkg.nextPage()) != null) {
			setFirmwarePage(page);
			if (callback != null)
			{
				// Progress is reported after each page is written, as the number of pages
				// completed before it divided by the page count. The first notification is
				// therefore 0.0 and the last in the loop is (n - 1) / n.
				callback.receiveFirmwareUpdateNotification((double)i / pkg.getPageCount());
			}
			i++;
		}
		// This is sent only after every page was written. If any setFirmwarePage throws, neither
		// this call nor the completion callbacks happen.
		setFirmwareComplete();
		if (callback != null)
		{
			callback.receiveFirmwareUpdateNotification(1.0);
			// Completion follows the final 1.0 progress report and is only sent when a callback
			// was given.
			callback.receiveFirmwareUpdateComplete();
		}
	}
}
