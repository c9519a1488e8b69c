/*
 * Holds upgrade metadata as plain strings: the package uri, change log, md5, version code and
 * name, a validate code, and many model and course URLs. Values come in through the single
 * all-argument constructor or the setters and go out through the getters. Nothing is checked or
 * converted, so any field may be null. toString hands the whole object to GsonUtil.format.
 */
package robot.kidsblock.fdx.upgrade;

import robot.kidsblock.fdx.utils.GsonUtil;

public class UpgradeEntity {

    //升级相关
    private String uri;
    /**
     * changeLog, md5, versionCode and versionName are kept exactly as given; nothing in this class
     * checks the md5 or parses the version code.
     */
    private String changeLog;
    private String md5;
    private String versionCode;
    private String versionName;

    //模型相关
    private String model3dUrl;
    /**
     * Each model and course field is a separate string with its own getter and setter; none
     * depends on another, so one can change without touching the rest.
     */
    private String model3dInsectUrl;
    private String model3dMpfUrl; //mpf
    private String model3dSteamUrl; //steam
    private String model3dServoUrl;   //舵机
    private String model3dCodingBotUrl;

    private String model3dLegoUrl; //乐高
    private String validateCode; //验证码

    /*模型相关*/
    private String model3dAiJiQiRenUrl;
    /**
     * A new field here needs its own accessor pair and, if it is to be set at construction, a new
     * constructor parameter, which changes every call site.
     */
    private String modelXiaoXiaoJiXieShiUrl; //小小机械师
    private String modelChaoNengJiXieShiUrl; //超能机械师
    private String modelJiXieXunLianYingUrl; //机械训练营
    private String modelXiaoXiaoJiQiRenUrl; //小小机器人
    private String modelXiaoNiuDunShiYanShiUrl; //小牛盾实验室
    private String modelHaiYangTanXianJiaUrl; //海洋探险家
    private String modelHuiLiKuangBiaoUrl; //回力矿标
    private String modelChiSeChongFengUrl; //赤色冲锋
    private String modelFeiNiaoLeYuanUrl; //飞鸟乐园
    private String modelBaiBianChuangYiTongUrl; //百变创意童
    private String modelDongWuShiJieUrl; //动物世界
    private String modelMiNiQiCheChengUrl; //迷你汽车城
    private String modelJiSuSaiCheUrl; //极速赛车
    private String modelJiXieXueTangUrl; //机械学堂
    private String modelXiaoZhiXueJiXieUrl; //小智学机械
    private String modelXiaoZhiXueDianDongUrl; //小智学电动

    //课程相关
    private String courseXiaoNiuDun; //小牛盾
    private String courseProgrammer;
    private String courseSteam;

    /**
     * Returns the stored value unchanged, null until set by the constructor or the setter.
     */
    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * Returned as text, for example "12"; callers that compare versions must parse it, and a
     * non-numeric value is not rejected here.
     */
    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * The accessors below don't follow the field order, so find them by name.
     */
    public String getModel3dInsectUrl() {
        return model3dInsectUrl;
    }

    public void setModel3dInsectUrl(String model3dInsectUrl) {
        this.model3dInsectUrl = model3dInsectUrl;
    }

    public String getModel3dSteamUrl() {
        return model3dSteamUrl;
    }

    public void setModel3dSteamUrl(String model3dSteamUrl) {
        this.model3dSteamUrl = model3dSteamUrl;
    }

    public String getModel3dUrl() {
        return model3dUrl;
    }

    public void setModel3dUrl(String model3dUrl) {
        this.model3dUrl = model3dUrl;
    }

    public String getModel3dLegoUrl() {
        return model3dLegoUrl;
    }

    public void setModel3dLegoUrl(String model3dLegoUrl) {
        this.model3dLegoUrl = model3dLegoUrl;
    }

    public String getModel3dAiJiQiRenUrl() {
        return model3dAiJiQiRenUrl;
    }

    public void setModel3dAiJiQiRenUrl(String model3dAiJiQiRenUrl) {
        this.model3dAiJiQiRenUrl = model3dAiJiQiRenUrl;
    }

    public String getModelXiaoXiaoJiXieShiUrl() {
        return modelXiaoXiaoJiXieShiUrl;
    }

    public void setModelXiaoXiaoJiXieShiUrl(String modelXiaoXiaoJiXieShiUrl) {
        this.modelXiaoXiaoJiXieShiUrl = modelXiaoXiaoJiXieShiUrl;
    }

    public String getModelChaoNengJiXieShiUrl() {
        return modelChaoNengJiXieShiUrl;
    }

    public void setModelChaoNengJiXieShiUrl(String modelChaoNengJiXieShiUrl) {
        this.modelChaoNengJiXieShiUrl = modelChaoNengJiXieShiUrl;
    }

    public String getModelJiXieXunLianYingUrl() {
        return modelJiXieXunLianYingUrl;
    }

    public void setModelJiXieXunLianYingUrl(String modelJiXieXunLianYingUrl) {
        this.modelJiXieXunLianYingUrl = modelJiXieXunLianYingUrl;
    }

    public String getModelXiaoXiaoJiQiRenUrl() {
        return modelXiaoXiaoJiQiRenUrl;
    }

    public void setModelXiaoXiaoJiQiRenUrl(String modelXiaoXiaoJiQiRenUrl) {
        this.modelXiaoXiaoJiQiRenUrl = modelXiaoXiaoJiQiRenUrl;
    }

    public String getModelXiaoNiuDunShiYanShiUrl() {
        return modelXiaoNiuDunShiYanShiUrl;
    }

    public void setModelXiaoNiuDunShiYanShiUrl(String modelXiaoNiuDunShiYanShiUrl) {
        this.modelXiaoNiuDunShiYanShiUrl = modelXiaoNiuDunShiYanShiUrl;
    }

    public String getModelHaiYangTanXianJiaUrl() {
        return modelHaiYangTanXianJiaUrl;
    }

    public void setModelHaiYangTanXianJiaUrl(String modelHaiYangTanXianJiaUrl) {
        this.modelHaiYangTanXianJiaUrl = modelHaiYangTanXianJiaUrl;
    }

    public String getModelHuiLiKuangBiaoUrl() {
        return modelHuiLiKuangBiaoUrl;
    }

    public void setModelHuiLiKuangBiaoUrl(String modelHuiLiKuangBiaoUrl) {
        this.modelHuiLiKuangBiaoUrl = modelHuiLiKuangBiaoUrl;
    }

    public String getModelChiSeChongFengUrl() {
        return modelChiSeChongFengUrl;
    }

    public void setModelChiSeChongFengUrl(String modelChiSeChongFengUrl) {
        this.modelChiSeChongFengUrl = modelChiSeChongFengUrl;
    }

    public String getModelFeiNiaoLeYuanUrl() {
        return modelFeiNiaoLeYuanUrl;
    }

    public void setModelFeiNiaoLeYuanUrl(String modelFeiNiaoLeYuanUrl) {
        this.modelFeiNiaoLeYuanUrl = modelFeiNiaoLeYuanUrl;
    }

    public String getModelBaiBianChuangYiTongUrl() {
        return modelBaiBianChuangYiTongUrl;
    }

    public void setModelBaiBianChuangYiTongUrl(String modelBaiBianChuangYiTongUrl) {
        this.modelBaiBianChuangYiTongUrl = modelBaiBianChuangYiTongUrl;
    }

    public String getModelDongWuShiJieUrl() {
        return modelDongWuShiJieUrl;
    }

    public void setModelDongWuShiJieUrl(String modelDongWuShiJieUrl) {
        this.modelDongWuShiJieUrl = modelDongWuShiJieUrl;
    }

    public String getModelMiNiQiCheChengUrl() {
        return modelMiNiQiCheChengUrl;
    }

    public void setModelMiNiQiCheChengUrl(String modelMiNiQiCheChengUrl) {
        this.modelMiNiQiCheChengUrl = modelMiNiQiCheChengUrl;
    }

    public String getModelJiSuSaiCheUrl() {
        return modelJiSuSaiCheUrl;
    }

    public void setModelJiSuSaiCheUrl(String modelJiSuSaiCheUrl) {
        this.modelJiSuSaiCheUrl = modelJiSuSaiCheUrl;
    }

    public String getModelJiXieXueTangUrl() {
        return modelJiXieXueTangUrl;
    }

    public void setModelJiXieXueTangUrl(String modelJiXieXueTangUrl) {
        this.modelJiXieXueTangUrl = modelJiXieXueTangUrl;
    }

    public String getModelXiaoZhiXueJiXieUrl() {
        return modelXiaoZhiXueJiXieUrl;
    }

    public void setModelXiaoZhiXueJiXieUrl(String modelXiaoZhiXueJiXieUrl) {
        this.modelXiaoZhiXueJiXieUrl = modelXiaoZhiXueJiXieUrl;
    }

    public String getModelXiaoZhiXueDianDongUrl() {
        return modelXiaoZhiXueDianDongUrl;
    }

    public void setModelXiaoZhiXueDianDongUrl(String modelXiaoZhiXueDianDongUrl) {
        this.modelXiaoZhiXueDianDongUrl = modelXiaoZhiXueDianDongUrl;
    }

    public String getModel3dMpfUrl() {
        return model3dMpfUrl;
    }

    public void setModel3dMpfUrl(String model3dMpfUrl) {
        this.model3dMpfUrl = model3dMpfUrl;
    }

    public String getModel3dServoUrl() {
        return model3dServoUrl;
    }

    public void setModel3dServoUrl(String model3dServoUrl) {
        this.model3dServoUrl = model3dServoUrl;
    }

    public String getModel3dCodingBotUrl() {
        return model3dCodingBotUrl;
    }

    public void setModel3dCodingBotUrl(String model3dCodingBotUrl) {
        this.model3dCodingBotUrl = model3dCodingBotUrl;
    }

    /**
     * The three course fields are plain strings like the model URLs; no structure is attached to
     * them here.
     */
    public String getCourseXiaoNiuDun() {
        return courseXiaoNiuDun;
    }

    public void setCourseXiaoNiuDun(String courseXiaoNiuDun) {
        this.courseXiaoNiuDun = courseXiaoNiuDun;
    }

    public String getCourseProgrammer() {
        return courseProgrammer;
    }

    public void setCourseProgrammer(String courseProgrammer) {
        this.courseProgrammer = courseProgrammer;
    }

    public String getCourseSteam() {
        return courseSteam;
    }

    public void setCourseSteam(String courseSteam) {
        this.courseSteam = courseSteam;
    }

    /**
     * In the constructor's parameter list validateCode sits between model3dLegoUrl and
     * model3dAiJiQiRenUrl, not with the upgrade fields, which makes it easy to misplace at call
     * sites.
     */
    public String getValidateCode() {
        return validateCode;
    }

    public void setValidateCode(String validateCode) {
        this.validateCode = validateCode;
    }

    /**
     * The only constructor takes 33 positional strings in field declaration order, from uri to
     * courseSteam; since all share one type, swapping two arguments still compiles. There is no
     * no-argument constructor.
     */
    public UpgradeEntity(String uri, String changeLog, String md5, String versionCode, String versionName,
                         String model3dUrl, String model3dInsectUrl, String model3dMpfUrl, String model3dSteamUrl,
                         String model3dServoUrl, String model3dCodingBotUrl, String model3dLegoUrl, String validateCode,
                         String model3dAiJiQiRenUrl, String modelXiaoXiaoJiXieShiUrl, String modelChaoNengJiXieShiUrl,
                         String modelJiXieXunLianYingUrl, String modelXiaoXiaoJiQiRenUrl, String modelXiaoNiuDunShiYanShiUrl,
                         String modelHaiYangTanXianJiaUrl, String modelHuiLiKuangBiaoUrl, String modelChiSeChongFengUrl,
                         String modelFeiNiaoLeYuanUrl, String modelBaiBianChuangYiTongUrl, String modelDongWuShiJieUrl,
                         String modelMiNiQiCheChengUrl, String modelJiSuSaiCheUrl, String modelJiXieXueTangUrl,
                         String modelXiaoZhiXueJiXieUrl, String modelXiaoZhiXueDianDongUrl, String courseXiaoNiuDun, String courseProgrammer,
                         String courseSteam) {
        this.uri = uri;
        this.changeLog = changeLog;
        this.md5 = md5;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.model3dUrl = model3dUrl;
        this.model3dInsectUrl = model3dInsectUrl;
        this.model3dMpfUrl = model3dMpfUrl;
        this.model3dSteamUrl = model3dSteamUrl;
        this.model3dServoUrl = model3dServoUrl;
        this.model3dCodingBotUrl = model3dCodingBotUrl;
        this.model3dLegoUrl = model3dLegoUrl;
        this.validateCode = validateCode;
        this.model3dAiJiQiRenUrl = model3dAiJiQiRenUrl;
        this.modelXiaoXiaoJiXieShiUrl = modelXiaoXiaoJiXieShiUrl;
        this.modelChaoNengJiXieShiUrl = modelChaoNengJiXieShiUrl;
        this.modelJiXieXunLianYingUrl = modelJiXieXunLianYingUrl;
        this.modelXiaoXiaoJiQiRenUrl = modelXiaoXiaoJiQiRenUrl;
        this.modelXiaoNiuDunShiYanShiUrl = modelXiaoNiuDunShiYanShiUrl;
        this.modelHaiYangTanXianJiaUrl = modelHaiYangTanXianJiaUrl;
        this.modelHuiLiKuangBiaoUrl = modelHuiLiKuangBiaoUrl;
        this.modelChiSeChongFengUrl = modelChiSeChongFengUrl;
        this.modelFeiNiaoLeYuanUrl = modelFeiNiaoLeYuanUrl;
        this.modelBaiBianChuangYiTongUrl = modelBaiBianChuangYiTongUrl;
        this.modelDongWuShiJieUrl = modelDongWuShiJieUrl;
        this.modelMiNiQiCheChengUrl = modelMiNiQiCheChengUrl;
        this.modelJiSuSaiCheUrl = modelJiSuSaiCheUrl;
        this.modelJiXieXueTangUrl = modelJiXieXueTangUrl;
        this.modelXiaoZhiXueJiXieUrl = modelXiaoZhiXueJiXieUrl;
        this.modelXiaoZhiXueDianDongUrl = modelXiaoZhiXueDianDongUrl;
        this.courseXiaoNiuDun = courseXiaoNiuDun;
        this.courseProgrammer = courseProgrammer;
        this.courseSteam = courseSteam;
    }

    @Override
    public String toString() {
        // Log output from this object depends entirely on what GsonUtil.format returns for it.
        return GsonUtil.format(this);
    }
}
