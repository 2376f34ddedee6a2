/*
 * Names a set of emoji as public string constants, each glossed in Chinese beside it, and gathers
 * 85 of the 86 into one static array whose order is set apart from the declaration order. Nothing
 * is computed at run time: the array is filled once during class initialisation from the
 * constants' values, so the constants and the array give the same strings unless a caller replaces
 * array slots.
 */
package com.alderen.mobile.android.base.lib.util;

/**
 * Every member is static, so callers use the class without an instance; the compiler still
 * supplies a default public constructor.
 */
public class EmojiLib {
    /**
     * This value is a single character inside the Basic Multilingual Plane, so AIRPLANE.length()
     * is 1; only a handful of entries, such as STAR, SUN and CLOUD, are like this.
     */
    public static final String AIRPLANE = "✈";// 飞机
    /**
     * The code point lies above U+FFFF, so Java stores it as a surrogate pair: length() returns 2
     * while codePointCount(0, length()) returns 1, and cutting such a string at a char index can
     * split the pair.
     */
    public static final String OPEN_MOUTH_SMILING = "😃"; // 张嘴笑
    public static final String STAR = "⭐";// 星星
    public static final String RELIEVED = "😌"; // 宽慰
    public static final String KISS_CLOSE_EYES = "😙"; // 亲吻闭眼
    public static final String SMILE = "😊"; // 微笑
    public static final String SWEAT = "💦";// 汗
    public static final String HIGH_VOLTAGE = "⚡"; // 高压电
    public static final String MICROPHONE = "🎤"; // 麦克风
    public static final String PIG = "🐷"; // 小猪
    public static final String ROCKET = "🚀"; // 火箭
    public static final String PENSIVE = "😒"; // 心存疑虑
    public static final String HANDBAG = "👜";// 手提包
    public static final String UMBRELLA_RAIN_DROPS = "☔"; // 带雨点的雨伞
    public static final String OPEN_MOUTH_SMILING_EYES = "😄"; // 张嘴笑眼
    public static final String LOUDLY_CRYING = "😭"; // 大声地哭泣
    public static final String SMIRING = "😏"; // 傻笑
    public static final String CHRISTMAS = "🎄"; //树 圣诞节
    public static final String ASTONISHED = "😲"; // 惊讶
    public static final String WINKING = "😉"; // 使眼色
    public static final String THROWING_KISS = "😘"; // 飞吻
    public static final String WHIMSY = "😜"; // 古怪
    public static final String STUCK_OUT_TINGUE = "😝"; // 吐舌头
    public static final String TEARS_OF_JOY = "😂"; // 喜极而泣
    public static final String ANGRY = "😠"; // 怒
    public static final String COLD_SWEAT = "😓"; // 冷汗
    public static final String OPEN_MOUTH_COLD_SWEAT = "😰"; // 张嘴冷汗
    public static final String FEARFUL = "😨"; // 恐惧
    public static final String SLEEPY = "😪"; // 困
    public static final String MEDICAL_MASK = "😷";// 口罩
    /**
     * The string is a trophy, as its gloss says, not a drinking cup, so picking this constant by
     * name yields the trophy symbol.
     */
    public static final String CUP = "🏆"; // 奖品杯
    public static final String VICTORY = "✌"; // 手势-胜利
    public static final String THUMBS_UP = "👍"; // 好
    public static final String THUMBS_DOWN = "👎"; // 坏
    public static final String POINTING_UP = "👆"; // 指指上
    public static final String DOWN_POINTING = "👇"; // 指指下
    public static final String WOMEN = "👩"; // 妇女
    public static final String MONEY_BAG = "💰"; // 袋的钱
    public static final String BOMB = "💣"; // 炸弹
    public static final String FIRE = "🔥"; // 火
    public static final String PENGUIN = "🐧"; // 企鹅
    public static final String CONFOUNDED = "😖"; // 困惑
    public static final String RISUS = "😁"; // 狂笑
    public static final String DISPPOINTED = "😞"; // 非常失望
    public static final String MOUTH = "👄"; // 嘴巴
    public static final String PERSERVERING = "😣"; // 坚定
    public static final String DISAPPOINTED_RELIEVED = "😥"; // 失望而宽慰
    public static final String FLUSHED = "😳"; // 又热又窘
    public static final String DISTRESSED = "😔"; // 苦恼
    public static final String SCREAMING = "😱"; // 尖叫
    public static final String WHITE_SMILING = "☺"; // 微笑
    public static final String KOALA = "🐨"; // 考拉
    public static final String BRIKINI = "👙"; // 胸罩 比基尼
    public static final String HIGH_SPEED_TRAIN = "🚄";// 高铁
    public static final String BICYCLE = "🚲"; // 自行车
    public static final String BIRTHDAY_CAKE = "🎂"; // 生日蛋糕
    public static final String BEVERAGE = "☕"; // 热饮
    public static final String INSECTS = "🐛"; // 害虫
    public static final String IMP = "👿"; // 恶魔
    public static final String SUN = "☀"; //太阳
    public static final String SKULL = "💀"; // 头骨
    public static final String SLEEPING = "💤"; // 沉睡的
    public static final String CROWN = "👑"; // 皇冠
    public static final String ROSE = "🌹"; // 玫瑰
    public static final String BABY_ANGEL = "👼"; // 宝贝天使
    public static final String TIGER = "🐯"; // 老虎
    /**
     * The string is a snake, matching its gloss rather than its name; any code that picks this
     * constant gets a snake.
     */
    public static final String DRAGON = "🐍"; // 蛇
    public static final String FROG = "🐸"; // 青蛙
    public static final String GHOST = "👻";// 幽灵
    public static final String WRAPPED_PRESENT = "💝";// 礼物
    public static final String PILE_OF_POO = "💩"; // 便便
    public static final String MOUSE = "🐭"; // 老鼠
    public static final String POUTING = "😡"; // 怒
    public static final String FISTED = "👊";// 拳头
    public static final String SPOUTING = "🐳";// 喷
    public static final String DOG = "🐶"; // 狗
    public static final String TROPICAL_FISH = "🐠"; // 热带鱼
    public static final String BEER = "🍺"; // 啤酒
    public static final String BROKEN_HEART = "💔";//心碎
    public static final String RING = "💍";// 钻戒
    public static final String BICEPS = "💪"; // 强壮的肌肉 二头肌
    public static final String LIPSTICK = "💄";// 口红
    public static final String COW = "🐮"; // 牛
    public static final String CLOUD = "☁";// 云
    public static final String CLOSE_UMBRELLA = "🌂"; // 关闭雨伞
    public static final String HEART_SHAPED_EYES = "😍"; // 心形的眼睛
    /**
     * Faces come first, then hand gestures and a mixed run of objects and animals, so an index
     * into this array does not follow the declaration order above; it holds 85 entries, indices 0
     * to 84. Because the field is public, static and not final, assigning to it or to one of its
     * slots changes what every other reader in the process sees.
     */
    public static String EmojiaArrays[] = {RISUS, DISTRESSED, SMILE, WHIMSY, FLUSHED, MOUTH, SCREAMING, RELIEVED, HEART_SHAPED_EYES, PERSERVERING, COLD_SWEAT,
            CONFOUNDED, OPEN_MOUTH_SMILING_EYES, PENSIVE, LOUDLY_CRYING, SMIRING, ASTONISHED, WINKING, THROWING_KISS, STUCK_OUT_TINGUE, TEARS_OF_JOY, POUTING,
            OPEN_MOUTH_COLD_SWEAT, FEARFUL, SLEEPY, MEDICAL_MASK, DISAPPOINTED_RELIEVED, ANGRY, DISPPOINTED, OPEN_MOUTH_SMILING, WHITE_SMILING, IMP, BICEPS,
            FISTED, THUMBS_UP, VICTORY, THUMBS_DOWN, POINTING_UP, ROSE, CHRISTMAS, BEVERAGE, BEER, BIRTHDAY_CAKE, DOWN_POINTING, WRAPPED_PRESENT, RING, BROKEN_HEART,
            BOMB, CROWN, STAR, SWEAT, FIRE, CUP, MONEY_BAG, SLEEPING, WOMEN, ROCKET, BICYCLE, HIGH_SPEED_TRAIN, AIRPLANE, PILE_OF_POO, PIG, DRAGON, KOALA, COW,
            FROG, INSECTS, MOUSE, SPOUTING, PENGUIN, TIGER, DOG, TROPICAL_FISH, SKULL, GHOST, BABY_ANGEL, LIPSTICK, CLOSE_UMBRELLA, HANDBAG, BRIKINI,
            HIGH_VOLTAGE, CLOUD, SUN, UMBRELLA_RAIN_DROPS, MICROPHONE };
}
