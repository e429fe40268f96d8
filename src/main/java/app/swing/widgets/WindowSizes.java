/*
 * Supplies pixel sizes and top-left positions for windows, all derived from the default toolkit's
 * screen size. A set of static final ints is computed once when the class loads, each size either
 * a fraction of a 95%-by-90% working area or a fixed pixel count, mostly paired with the x or y
 * offset that centers it on the screen. forName instead maps a window name to a Dimension computed
 * from the screen size read at call time. The screen query helpers read the toolkit afresh on
 * every call, and no instance state exists.
 */
package app.swing.widgets;

import java.awt.Dimension;
import java.awt.Toolkit;

/**
 * Screen-based sizes and centered positions for the application's windows.
 */
public class WindowSizes {



    /**
     * Read once during class initialization, so every constant below reflects the screen at class
     * load; on a headless system Toolkit.getScreenSize throws HeadlessException, which surfaces as
     * an ExceptionInInitializerError on first use of the class. forName later overwrites this
     * field, but the final values already computed keep their load-time numbers.
     */
    private static Dimension screenSize=Toolkit.getDefaultToolkit(). getScreenSize();
    /**
     * Working area of 95% width and 90% height; multiplying before dividing keeps integer
     * precision, so a 1920x1080 screen gives 1824 by 972.
     */
    public static final int maxWidth = screenSize.width*95/100;
    public static final int maxHeight = screenSize.height*90/100;
    /**
     * Offsets that center the working area: (1920 - 1824) / 2 = 48 and (1080 - 972) / 2 = 54 on a
     * 1920x1080 screen.
     */
    public static final int centerX = (screenSize.width-maxWidth)/2;
    public static final int centerY = (screenSize.height-maxHeight)/2;

    public static final int marginX = maxWidth*1/20;
    public static final int fourFifthsHeight = maxHeight*4/5;

    /**
     * Point 85% across and 15% down the working area, made absolute by adding the centering
     * offset; for 1920x1080 that is 48 + 1550 = 1598 and 54 + 145 = 199.
     */
    public static final int panelX = centerX+maxWidth*85/100;
    public static final int panelY = centerY+maxHeight*15/100;

    public static final int sixthWidth = maxWidth*1/6;
    public static final int sixthHeight = maxHeight*1/6;
    /**
     * Chained fractions truncate at each step: 1824 * 4 / 6 = 1216, then elevenFifteenthsWidth is
     * 1216 * 11 / 15 = 891 and its four-fifths is 891 * 4 / 5 = 712.
     */
    public static final int fourSixthsWidth = maxWidth*4/6;
    /**
     * Heights follow the same chain: 972 * 5 / 6 = 810, then 810 * 5 / 8 = 506, then 506 * 4 / 5 =
     * 404.
     */
    public static final int fiveSixthsHeight = maxHeight*5/6;
    public static final int elevenFifteenthsWidth = fourSixthsWidth*11/15;
    public static final int fiveEighthsHeight= fiveSixthsHeight *5/8;
    public static final int sixthOfFourSixthsWidth= fourSixthsWidth*1/6;
    public static final int twoSeventeenthsHeight= fiveSixthsHeight *2/17;
    public static final int elevenFifteenthsWidthFourFifths= elevenFifteenthsWidth*4/5;
    public static final int fiveEighthsHeightFourFifths= fiveEighthsHeight*4/5;

    /**
     * Splits the leftover space by three and six rather than two, so these are not centering
     * offsets; on 1920x1080, (1920 - 712) / 3 = 402 and (1080 - 404) / 6 = 112, and the adjusted
     * pair below becomes 382 and 132.
     */
    public static final int widthThird = (screenSize.width-elevenFifteenthsWidthFourFifths)/3;
    public static final int heightSixth = (screenSize.height-fiveEighthsHeightFourFifths)/6;
    public static final int widthThirdLess20 = widthThird-20;
    public static final int heightSixthPlus20 = heightSixth+20;


    /**
     * From here each block pairs a size with offsets measured against the full screen rather than
     * the working area; for 1920x1080, 1824 * 4 / 7 = 1042, so its x offset is (1920 - 1042) / 2 =
     * 439.
     */
    public static final int fourSeventhsWidth = maxWidth*4/7;
    public static final int sevenTenthsHeight = maxHeight*7/10;
    public static final int centerXFourSevenths = (screenSize.width-fourSeventhsWidth)/2;
    public static final int centerYSevenTenths = (screenSize.height-sevenTenthsHeight)/2;


    /**
     * Fixed pixel sizes do not scale with the screen, and their centering offsets turn negative
     * when the screen is smaller than the size; a 300-pixel width on a 1920 screen starts at (1920
     * - 300) / 2 = 810.
     */
    public static final int width300 = 300;
    public static final int height200 = 200;
    public static final int centerXWidth300 = (screenSize.width-width300)/2;
    public static final int centerYHeight200 = (screenSize.height-height200)/2;

    public static final int height500 =500;
    public static final int height320 =320;
    public static final int centerXWidth500 = (screenSize.width-height500)/2;
    public static final int centerYHeight320 = (screenSize.height-height320)/2;

    public static final int width300a = 300;
    public static final int height140 =140;
    public static final int centerXWidth300a = (screenSize.width-width300a)/2;
    public static final int centerYHeight140 = (screenSize.height-height140)/2;


    public static final int width300b = 300;
    public static final int height180 =180;
    public static final int centerXWidth300b = (screenSize.width-width300b)/2;
    public static final int centerYHeight180 = (screenSize.height-height180)/2;

    public static final int halfWidth = maxWidth*1/2;
    public static final int twoThirdsHeight = maxHeight*2/3;
    public static final int centerXHalfWidth = (screenSize.width-halfWidth)/2;
    public static final int centerYTwoThirdsHeight = (screenSize.height-twoThirdsHeight)/2;


    /**
     * Same formulas as the block above, so these hold identical values.
     */
    public static final int halfWidth2 = maxWidth*1/2;
    public static final int centerXHalfWidth2 = (screenSize.width-halfWidth2)/2;
    public static final int twoThirdsHeight2 = maxHeight*2/3;
    public static final int centerYTwoThirdsHeight2 = (screenSize.height-twoThirdsHeight2)/2;

    public static final int fourSeventhsWidth2 = maxWidth*4/7;
    public static final int sevenTenthsHeight2 = maxHeight*7/10;
    public static final int centerXFourSevenths2 = (screenSize.width-fourSeventhsWidth2)/2;
    public static final int centerYSevenTenths2 = (screenSize.height-sevenTenthsHeight2)/2;

    public static final int fiveSeventhsWidth = maxWidth*5/7;
    public static final int sevenTenthsHeight3 = maxHeight*7/10;
    public static final int centerXFiveSevenths = (screenSize.width-fiveSeventhsWidth)/2;
    public static final int centerYSevenTenths3 = (screenSize.height-sevenTenthsHeight3)/2;


    public static final int fiveSeventhsWidth2 = maxWidth*5/7;
    public static final int sevenTenthsHeight4 = maxHeight*7/10;
    public static final int centerXFiveSevenths2 = (screenSize.width-fiveSeventhsWidth2)/2;
    public static final int centerYSevenTenths4 = (screenSize.height-sevenTenthsHeight4)/2;

    public static final int fourSeventhsWidth3 = maxWidth*4/7;
    public static final int sevenTenthsHeight5 = maxHeight*7/10;
    public static final int centerXFourSevenths3 = (screenSize.width-fourSeventhsWidth3)/2;
    public static final int centerYSevenTenths5 = (screenSize.height-sevenTenthsHeight5)/2;

    public static final int width330 = 330;
    public static final int height270 = 270;
    public static final int centerXWidth330 = (screenSize.width-width330)/2;
    public static final int centerYHeight270 = (screenSize.height-height270)/2;

    public static final int sevenTenthsWidth = maxWidth*7/10;
    public static final int sevenTenthsHeight6 = maxHeight*7/10;
    public static final int centerXSevenTenths = (screenSize.width-sevenTenthsWidth)/2;
    public static final int centerYSevenTenths6 = (screenSize.height-sevenTenthsHeight6)/2;


    public static final int sevenTenthsWidth2 = maxWidth*7/10;
    public static final int halfHeight = maxHeight*5/10;
    public static final int centerXSevenTenths2 = (screenSize.width-sevenTenthsWidth2)/2;
    public static final int centerYHalfHeight = (screenSize.height-halfHeight)/2;

    public static final int width300c = 300;
    public static final int fullHeight = maxHeight;
    public static final int centerXWidth300c = (screenSize.width-width300)/2;
    public static final int centerYFullHeight = (screenSize.height-fullHeight)/2;


    /**
     * On 1920x1080 this box starts at (1920 - 800) / 2 = 560 across and (1080 - 500) / 2 = 290
     * down.
     */
    public static final int width800 = 800;
    public static final int width500  =500;
    public static final int centerXWidth800 = (screenSize.width-width800)/2;
    public static final int centerYHeight500 = (screenSize.height-width500)/2;

    public static final int width200 = 200;
    public static final int width200b = 200;
    public static final int centerXWidth200 = (screenSize.width-width200)/2;
    public static final int centerYHeight200b = (screenSize.height-width200b)/2;


    public static final int width600 = 600;
    public static final int height400 = 400;
    public static final int centerXWidth600 = (screenSize.width-width600)/2;
    public static final int centerYHeight400 = (screenSize.height-height400)/2;


    public static final int halfWidth3 = maxWidth*1/2;
    public static final int centerXHalfWidth3 = (screenSize.width-halfWidth3)/2;
    public static final int halfHeight2 = maxHeight*1/2;
    public static final int centerYHalfHeight2  = (screenSize.height-halfHeight2)/2;


    public static final int halfWidth4 = maxWidth*1/2;
    public static final int threeFifthsHeight  = maxHeight*3/5;
    public static final int centerXHalfWidth4 = (screenSize.width-halfWidth4)/2;
    public static final int centerYThreeFifthsHeight = (screenSize.height-threeFifthsHeight )/2;



    /**
     * Returns a new Dimension for a window name from the first branch of the if-else chain that
     * matches, so a name listed in several branches gets its earliest size. Most names match
     * case-insensitively, but LoadDevice, LoadDeviceByEnv and TopoAutoDev use equals and need
     * exact case. A null name throws NullPointerException at the first comparison. Sizes here are
     * fractions of the full screen, not of the working area behind the constants.
     */
    public static Dimension forName(String name){

        //get widget size depand widget name
        screenSize = getScreenSize();

        // The screen size is refreshed just above, so relative branches follow the current screen
        // rather than the one read at class load; NEIClient takes the whole of it.
        if(name.equalsIgnoreCase("NEIClient")){
            return create( screenSize.width, screenSize.height);
        }else if(name.equalsIgnoreCase("Login")){
            return create( 338, 194);
        }else if((name.equalsIgnoreCase("SelectionRegionPane")) || (name.equals("LoadDevice")) || (name.equals("LoadDeviceByEnv")) || (name.equalsIgnoreCase("RealTimeSet")) ){
            // Four names share one quarter-width, half-height size, 480 by 540 on 1920x1080.
            return create( screenSize.width*1/4, screenSize.height*1/2);
        }else if(name.equalsIgnoreCase("DeviceTreePane")) {
            return create( screenSize.width*1/6, screenSize.height*1/6);
        }else if(name.equalsIgnoreCase("EnvirmentMgr")){
            return create(screenSize.width*5/7,screenSize.height*7/10);
        }else if((name.equalsIgnoreCase("UserManager")) || (name.equalsIgnoreCase("CustomerMgr"))){
            return create(screenSize.width*7/10,screenSize.height*7/10);
        }else if((name.equalsIgnoreCase("UserInformation_Add"))){
            return create(400,420);
        }else if((name.equalsIgnoreCase("UserInformation_Modify"))){
            return create(400,450);
        }else if((name.equalsIgnoreCase("RegionManager"))){
            return create(700,500);
        }else if((name.equalsIgnoreCase("saveEnv"))){
            return create(500,320);
        }else if((name.equalsIgnoreCase("About"))){
            return create(330,270);
        }else if((name.equalsIgnoreCase("TopoSglDev"))){
            return create(300,140);
        }else if((name.equalsIgnoreCase("TopoMutiDev")) || (name.equals("TopoAutoDev"))){
            return create(screenSize.width*1/2,screenSize.height*2/3);
        }else if((name.equalsIgnoreCase("TabbedPanelModify"))){
            // The extra 50 pixels are added after the fraction, giving 1280 + 50 = 1330 by 900 on
            // 1920x1080.
            return create(screenSize.width*4/6+50,screenSize.height*5/6);
        }else if((name.equalsIgnoreCase("AttributeModify"))){
            // Fractions apply left to right with truncation at each division: 1920 * 4 / 6 = 1280,
            // then 1280 * 11 / 15 = 938; 1080 * 5 / 6 = 900, then 900 * 5 / 8 = 562, larger than
            // the 891 and 506 of the constants because the full screen is used.
            return create(screenSize.width*4/6*11/15,screenSize.height*5/6*5/8);
        }else if((name.equalsIgnoreCase("AttributeChan")) || (name.equalsIgnoreCase("AttributeAdd"))){
            return create(300,162);
        }else if((name.equalsIgnoreCase("ConfigModify")) || (name.equalsIgnoreCase("ConfigChange")) || (name.equalsIgnoreCase("ConfigAdd"))){
            return create(280,194);
        }else if((name.equalsIgnoreCase("PartEntityModify"))){
            // On 1920x1080 this is 1280 * 1 / 6 = 213 wide and 900 * 2 / 17 = 105 high.
            return create(screenSize.width*4/6*1/6,screenSize.height*5/6*2/17);
        }else if((name.equalsIgnoreCase("CustomerInfo"))){
            return create(screenSize.width*7/10,screenSize.height*5/10+40);
        }else if((name.equalsIgnoreCase("FormulaDiag"))){
            return create(screenSize.width * 6/7, screenSize.height * 8/10);
        }else if((name.equalsIgnoreCase("OperlogView"))){
            // Subtracts a fixed 100 pixels from each axis instead of scaling, giving 1820 by 980
            // on 1920x1080.
            return create(screenSize.width-100, screenSize.height-100);
        }else if(name.equalsIgnoreCase("Polling")){
            return create(screenSize.width*4/7, screenSize.height*7/10);
        }else if((name.equalsIgnoreCase("SelectArea"))){
            // Offsets are subtracted after the fraction: 1920 * 4 / 7 = 1097, less 110 is 987, and
            // 1080 * 7 / 10 = 756, less 80 is 676.
            return create(screenSize.width*4/7-110,screenSize.height*7/10-80);
        }else if((name.equalsIgnoreCase("NEIClientView"))){
            // Same 95% by 90% ratio as maxWidth and maxHeight, but computed from the screen read
            // at call time.
            return create(screenSize.width*95/100, screenSize.height*90/100);
        }else if((name.equalsIgnoreCase("Login"))){
            return create( 338, 194);
        }else if(name.equalsIgnoreCase("SelectionRegionPane")){
            return create( screenSize.width*4/7, screenSize.height*7/10);
        }else if(name.equalsIgnoreCase("ShowRegionPane")) {
            return create( screenSize.width*1/6, screenSize.height*1/6);
        }else if((name.equalsIgnoreCase("About"))){
            return create(330,270);
        }else if(name.equalsIgnoreCase("Polling")){
            return create(screenSize.width*4/7, screenSize.height*7/10);
        }else if((name.equalsIgnoreCase("VIEW"))){
            return create(screenSize.width*4/6+50,screenSize.height*5/6);
        }else if((name.equalsIgnoreCase("APC"))){
            return create(screenSize.width*11/15,screenSize.height*5/8);
        }else if((name.equalsIgnoreCase("INF"))){
            return create(screenSize.width * 1 / 6, screenSize.height * 2 / 17);
        }else if((name.equalsIgnoreCase("DOUBLECLICK"))){
            // Width truncates toward zero: 1920 * 44 / 75 = 1126, with height 540 on 1920x1080.
            return create(screenSize.width * 44/75, screenSize.height * 1/2);
        }else if((name.equalsIgnoreCase("SELECTDATE"))){
            return create(screenSize.width /2, screenSize.height * 9/20);
        }else if((name.equalsIgnoreCase("RealTimePerformance"))){
            return create(screenSize.width * 2/3, screenSize.height / 3);
        }else if((name.equalsIgnoreCase("PerformanceSet"))){
            return create(screenSize.width * 3/7, screenSize.height *5/10);
        }else if((name.equalsIgnoreCase("DiscoverIPBlock"))){
            return create(screenSize.width / 3, screenSize.height * 2/3);
        }else if((name.equalsIgnoreCase("EventConfigListAndLevel"))){
            return create(550, 400);
        }else if((name.equalsIgnoreCase("EventConfigCondititon"))){
            return create(600, 400);
        }else{
            return create(0,0);
        }
    }


    /**
     * Reads the toolkit again on each call instead of returning the cached field, which is how
     * forName picks up the current screen.
     */
    public static Dimension getScreenSize() {
        return Toolkit.getDefaultToolkit().getScreenSize();
    }

    /**
     * Converts the int height to a double through Dimension.getHeight, querying the toolkit on
     * each call, so the value is always a whole number.
     */
    public static double screenHeight(){
       return Toolkit.getDefaultToolkit().getScreenSize().getHeight();
    }

    /**
     * Same as screenHeight but for the width, also read fresh on every call.
     */
    public static double screenWidth(){
        return Toolkit.getDefaultToolkit().getScreenSize().getWidth();
    }

    /**
     * Builds a fresh Dimension on each call, so a caller that resizes the returned object does not
     * alter later results.
     */
    private static Dimension create(int width,int height){
       return new Dimension(width,height);
    }



}
