/*
 * Keeps two counters and fourteen tunable thresholds, each in its own AtomicInteger so that a
 * single read or write is atomic across threads. The thresholds form two groups of seven, first to
 * seventh and eighth to fourteenth, and both groups default to the same sequence 30, 50, 20, 30,
 * 20, 60, 10. A synchronized getInstance lazily creates one shared instance. The public
 * constructors build separate instances that start from the defaults and overwrite only the values
 * passed in. The class only stores values; nothing in it compares a count against a threshold.
 */
package app.location.support;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 一组原子计数器与阈值
 */
public class CounterRegistry {

    /**
     * These constants only seed the fields when an instance is built; a later setter call replaces
     * the live value but never changes these defaults.
     */
    private static final int DEFAULT_THRESHOLD_1 = 30;
    private static final int DEFAULT_THRESHOLD_2 = 50;
    private static final int DEFAULT_THRESHOLD_3 = 20;
    private static final int DEFAULT_THRESHOLD_4 = 30;
    private static final int DEFAULT_THRESHOLD_5 = 20;
    private static final int DEFAULT_THRESHOLD_6 = 60;
    private static final int DEFAULT_THRESHOLD_7 = 10;

    /**
     * Same seven defaults as the first group, in the same order, seeding the eighth to fourteenth
     * thresholds.
     */
    private static final int DEFAULT_THRESHOLD_8 = 30;
    private static final int DEFAULT_THRESHOLD_9 = 50;
    private static final int DEFAULT_THRESHOLD_10 = 20;
    private static final int DEFAULT_THRESHOLD_11 = 30;
    private static final int DEFAULT_THRESHOLD_12 = 20;
    private static final int DEFAULT_THRESHOLD_13 = 60;
    private static final int DEFAULT_THRESHOLD_14 = 10;

    /**
     * Public int codes for use by other classes; they take the values 0 to 2.
     */
    public static final int VALUE_0 = 0;
    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;

    /**
     * These take the values 0 to 3, which overlap VALUE_0 to VALUE_2, so a plain int cannot show
     * which of the two sets it came from.
     */
    public static final int VALUE_3_A = 0;
    public static final int VALUE_3_B = 1;
    public static final int VALUE_3_C = 2;
    public static final int VALUE_3_D = 3;
    private static final int INITIAL_STATE = 0;
    //计数的初始化值，置0
    private static final int INITIAL_COUNT = 0;

    /**
     * Only absolute set and get are offered for the counters, so an increment done by a caller as
     * get and then set is two separate steps; two threads doing it at once can both write the same
     * new value.
     */
    private AtomicInteger sendCount = new AtomicInteger(INITIAL_COUNT);
    private AtomicInteger receiveCount = new AtomicInteger(INITIAL_COUNT);

    //默认：30
    private AtomicInteger firstThreshold = new AtomicInteger(DEFAULT_THRESHOLD_1);

    //默认：50
    private AtomicInteger secondThreshold = new AtomicInteger(DEFAULT_THRESHOLD_2);

    //默认：20
    private AtomicInteger thirdThreshold = new AtomicInteger(DEFAULT_THRESHOLD_3);

    //默认：30
    private AtomicInteger fourthThreshold = new AtomicInteger(DEFAULT_THRESHOLD_4);

    //默认：20
    private AtomicInteger fifthThreshold = new AtomicInteger(DEFAULT_THRESHOLD_5);

    //默认：60
    private AtomicInteger sixthThreshold = new AtomicInteger(DEFAULT_THRESHOLD_6);

    //默认：10
    private AtomicInteger seventhThreshold = new AtomicInteger(DEFAULT_THRESHOLD_7);

    //默认：30
    private AtomicInteger eighthThreshold = new AtomicInteger(DEFAULT_THRESHOLD_8);

    //默认：50
    private AtomicInteger ninthThreshold = new AtomicInteger(DEFAULT_THRESHOLD_9);

    //默认：20
    private AtomicInteger tenthThreshold = new AtomicInteger(DEFAULT_THRESHOLD_10);

    //默认：30
    private AtomicInteger eleventhThreshold = new AtomicInteger(DEFAULT_THRESHOLD_11);

    //默认：20
    private AtomicInteger twelfthThreshold = new AtomicInteger(DEFAULT_THRESHOLD_12);

    //默认：60
    private AtomicInteger thirteenthThreshold = new AtomicInteger(DEFAULT_THRESHOLD_13);

    //默认：10
    private AtomicInteger fourteenthThreshold = new AtomicInteger(DEFAULT_THRESHOLD_14);

    /**
     * Read and written only inside the synchronized getInstance, so the class lock guards it
     * without volatile.
     */
    private static CounterRegistry instance;

    /**
     * Thread safe and lazy initialize of the CounterRegistry instance
     */
    public static  synchronized CounterRegistry getInstance() {
        // Because the whole method is synchronized, the null check and the creation happen as one
        // step, and concurrent first calls still yield a single instance; every later call also
        // takes the lock.
        if (instance == null) {
            instance = new CounterRegistry();
        }
        return instance;
    }

    /**
     * Setters apply no range check, so zero or negative thresholds are stored as given; each call
     * is atomic on its own, but a reader using several getters can see some values from before and
     * some from after a concurrent update.
     */
    public void setNinthThreshold(int ninthThreshold) {
        this.ninthThreshold.set(ninthThreshold);
    }

    public int getNinthThreshold(){
        return ninthThreshold.get();
    }

    public void setTenthThreshold(int tenthThreshold) {
        this.tenthThreshold.set(tenthThreshold);
    }

    public int getTenthThreshold(){
        return tenthThreshold.get();
    }

    public void setEleventhThreshold(int eleventhThreshold) {
        this.eleventhThreshold.set(eleventhThreshold);
    }

    public int getEleventhThreshold(){
        return eleventhThreshold.get();
    }

    public void setTwelfthThreshold(int twelfthThreshold) {
        this.twelfthThreshold.set(twelfthThreshold);
    }

    public int getTwelfthThreshold(){
        return twelfthThreshold.get();
    }

    public void setThirteenthThreshold(int thirteenthThreshold) {
        this.thirteenthThreshold.set(thirteenthThreshold);
    }

    public int getThirteenthThreshold(){
        return thirteenthThreshold.get();
    }

    public void setFourteenthThreshold(int fourteenthThreshold) {
        this.fourteenthThreshold.set(fourteenthThreshold);
    }

    public int getFourteenthThreshold(){
        return fourteenthThreshold.get();
    }

    /**
     * Replaces the count outright; for example setSendCount(0) resets it to zero.
     */
    public void setSendCount(int sendCount) {
        this.sendCount.set(sendCount);
    }

    public int getSendCount(){
        return sendCount.get();
    }

    public void setReceiveCount(int receiveCount) {
        this.receiveCount.set(receiveCount);
    }

    public int getReceiveCount(){
        return receiveCount.get();
    }

    public void setFirstThreshold(int firstThreshold) {
        this.firstThreshold.set(firstThreshold);
    }

    public int getFirstThreshold(){
        return firstThreshold.get();
    }

    public void setSecondThreshold(int secondThreshold) {
        this.secondThreshold.set(secondThreshold);
    }

    public int getSecondThreshold(){
        return secondThreshold.get();
    }

    public void setThirdThreshold(int thirdThreshold) {
        this.thirdThreshold.set(thirdThreshold);
    }

    public int getThirdThreshold(){
        return thirdThreshold.get();
    }

    public void setFourthThreshold(int fourthThreshold) {
        this.fourthThreshold.set(fourthThreshold);
    }

    public int getFourthThreshold(){
        return fourthThreshold.get();
    }

    public void setFifthThreshold(int fifthThreshold) {
        this.fifthThreshold.set(fifthThreshold);
    }

    public int getFifthThreshold(){
        return fifthThreshold.get();
    }

    public void setSixthThreshold(int sixthThreshold) {
        this.sixthThreshold.set(sixthThreshold);
    }

    public int getSixthThreshold(){
        return sixthThreshold.get();
    }

    public void setSeventhThreshold(int seventhThreshold) {
        this.seventhThreshold.set(seventhThreshold);
    }

    public int getSeventhThreshold(){
        return seventhThreshold.get();
    }

    public void setEighthThreshold(int eighthThreshold) {
        this.eighthThreshold.set(eighthThreshold);
    }

    public int getEighthThreshold(){
        return eighthThreshold.get();
    }

    /**
     * Leaves every counter at 0 and every threshold at its default; getInstance builds its shared
     * instance this way.
     */
    public CounterRegistry() {
    }

    /**
     * Sets only the two counters; all fourteen thresholds keep their defaults.
     */
    public CounterRegistry(int sendCount, int receiveCount) {
        this.sendCount.set(sendCount);
        this.receiveCount.set(receiveCount);
    }

    /**
     * Sets the first group only; the eighth to fourteenth thresholds stay at 30, 50, 20, 30, 20,
     * 60, 10, and the counters stay at 0.
     */
    public CounterRegistry(int firstThreshold, int secondThreshold, int thirdThreshold, int fourthThreshold, int fifthThreshold, int sixthThreshold, int seventhThreshold) {
        this.firstThreshold.set(firstThreshold);
        this.secondThreshold.set(secondThreshold);
        this.thirdThreshold.set(thirdThreshold);
        this.fourthThreshold.set(fourthThreshold);
        this.fifthThreshold.set(fifthThreshold);
        this.sixthThreshold.set(sixthThreshold);
        this.seventhThreshold.set(seventhThreshold);
    }

    // 最后一个参数不被使用，只用来区分构造方法
    public CounterRegistry(int eighthThreshold, int ninthThreshold, int tenthThreshold, int eleventhThreshold, int twelfthThreshold, int thirteenthThreshold, int fourteenthThreshold, int reserved) {
        // Without the extra int, this constructor would have the same seven-int signature as the
        // first-group one and would not compile; the first group and both counters keep their
        // defaults.
        this.eighthThreshold.set(eighthThreshold);
        this.ninthThreshold.set(ninthThreshold);
        this.tenthThreshold.set(tenthThreshold);
        this.eleventhThreshold.set(eleventhThreshold);
        this.twelfthThreshold.set(twelfthThreshold);
        this.thirteenthThreshold.set(thirteenthThreshold);
        this.fourteenthThreshold.set(fourteenthThreshold);
    }

    /**
     * Sets every value in declaration order; all arguments are positional ints, so swapping two
     * thresholds in a call still compiles.
     */
    public CounterRegistry(int sendCount, int receiveCount, int firstThreshold,
                            int secondThreshold, int thirdThreshold, int fourthThreshold,
                            int fifthThreshold, int sixthThreshold, int seventhThreshold,
                            int eighthThreshold, int ninthThreshold, int tenthThreshold,
                            int eleventhThreshold, int twelfthThreshold, int thirteenthThreshold,
                            int fourteenthThreshold) {
        this.sendCount.set(sendCount);
        this.receiveCount.set(receiveCount);
        this.firstThreshold.set(firstThreshold);
        this.secondThreshold.set(secondThreshold);
        this.thirdThreshold.set(thirdThreshold);
        this.fourthThreshold.set(fourthThreshold);
        this.fifthThreshold.set(fifthThreshold);
        this.sixthThreshold.set(sixthThreshold);
        this.seventhThreshold.set(seventhThreshold);
        this.eighthThreshold.set(eighthThreshold);
        this.ninthThreshold.set(ninthThreshold);
        this.tenthThreshold.set(tenthThreshold);
        this.eleventhThreshold.set(eleventhThreshold);
        this.twelfthThreshold.set(twelfthThreshold);
        this.thirteenthThreshold.set(thirteenthThreshold);
        this.fourteenthThreshold.set(fourteenthThreshold);
    }
}
