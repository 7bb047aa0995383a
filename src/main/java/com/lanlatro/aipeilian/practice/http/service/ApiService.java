/*
 * Declares every remote call as an interface method. Each one carries @POST with a relative path
 * and takes its request fields, when it has any, as one Map<String,Object> marked @Body. Each
 * returns an Observable wrapping BaseResponse, typed with a payload bean where one is expected and
 * left raw otherwise. Some paths are mapped by more than one method: v1/class/queryLastExercise,
 * v1/class/saveLastClass and result/piano/record/ each appear twice. The differently named methods
 * therefore reach the same endpoint with the same kind of body.
 */
package com.lanlatro.aipeilian.practice.http.service;

import com.lanlatro.aipeilian.bean.BackupTokenBean;
import com.lanlatro.aipeilian.bean.BookBean;
import com.lanlatro.aipeilian.bean.CountryCodeResp;
import com.lanlatro.aipeilian.bean.LastPracticingBean;
import com.lanlatro.aipeilian.bean.LoginBean;
import com.lanlatro.aipeilian.bean.ModelInfoBean;
import com.lanlatro.aipeilian.bean.MusicBean;
import com.lanlatro.aipeilian.bean.MusicDetailBean;
import com.lanlatro.aipeilian.bean.MusicResp;
import com.lanlatro.aipeilian.bean.QiNiuTokenBean;
import com.lanlatro.aipeilian.bean.SearchBean;
import com.lanlatro.aipeilian.bean.SeriesBean;
import com.lanlatro.aipeilian.bean.UserBean;
import com.lanlatro.aipeilian.practice.http.BaseResponse;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.POST;

//所有网络请求
public interface ApiService {
    //v1/login/getCountryCodeInfo
    @POST("v1/login/getCountryCodeInfo")
    Observable<BaseResponse<List<CountryCodeResp>>> getCountryCodeInfo();

    //v1/login/sendSmsCode
    @POST("v1/login/sendSmsCode")
    Observable<BaseResponse> getSmsCode(@Body Map<String,Object> body);

    //v1/login/login
    @POST("v1/login/login")
    Observable<BaseResponse<LoginBean>> login(@Body Map<String,Object> body);

    //v1/third/getQiniuToken
    @POST("v1/third/getQiniuToken")
    Observable<BaseResponse<QiNiuTokenBean>> getQiNiuToken(@Body Map<String,Object> body);

    //v1/user/getUserInfo
    @POST("v1/user/getUserInfo")
    Observable<BaseResponse<UserBean>> getUserInfo();

    //v1/index/getUserIndexInfo
    @POST("v1/index/getUserIndexInfo")
    Observable<BaseResponse<UserBean>> getUserIndexInfo();

    //v1/book/musicList
    @POST("v1/book/musicList")
    Observable<BaseResponse<MusicResp>> musicList(@Body Map<String,Object> body);

    //v1/model/getNewModel
    @POST("v1/model/getNewModel")
    Observable<BaseResponse<ModelInfoBean>> getNewModel();

    //v1/class/queryLastExercise

    @POST("v1/class/queryLastExercise")
    Observable<BaseResponse<LastPracticingBean>> getLastPracticing(@Body Map<String,Object> body);


    //v1/class/queryLastExercise
    @POST("v1/class/queryLastExercise")
    Observable<BaseResponse<LastPracticingBean>> queryLastExercise(@Body Map<String,Object> body);


    //v1/class/musicDetail
    @POST("v1/class/musicDetail")
    Observable<BaseResponse<MusicDetailBean>> musicDetail(@Body Map<String,Object> body);

    //v1/class/saveRepeatStatus
    @POST("v1/class/saveRepeatStatus")
    Observable<BaseResponse> saveRepeatStatus(@Body Map<String,Object> body);

    //v1/login/logout
    @POST("v1/login/logout")
    Observable<BaseResponse> logout();

    //result/
    @POST("result/piano/reading/")
    Observable<BaseResponse<BackupTokenBean>> reading(@Body Map<String,Object> body);

    //result/
    @POST("result/piano/record/")
    Observable<BaseResponse<BackupTokenBean>> record(@Body Map<String,Object> body);


    //result/
    @POST("result/piano/reading")
    Observable<BaseResponse> saveClassAudio(@Body Map<String,Object> body);

    //result/
    @POST("result/piano/record/")
    Observable<BaseResponse> uploadSuccess(@Body Map<String,Object> body);




    /**
     * Uses a raw BaseResponse, so callers get only the response envelope with no typed payload.
     * Which keys go into the map is decided entirely by the caller, since the body is untyped.
     */
    @POST("v1/class/saveRead")
    Observable<BaseResponse> saveRead(@Body Map<String,Object> body);

    /**
     * savePracticingLog maps this same path with the same parameter and return types. Changing the
     * path here therefore leaves that method still pointing at the old one.
     */
    @POST("v1/class/saveLastClass")
    Observable<BaseResponse> saveLastClass(@Body Map<String,Object> body);

    /**
     * Writes to the v1/class/saveLastExercise path, while the matching read goes through
     * v1/class/queryLastExercise, which is used by both getLastPracticing and queryLastExercise.
     */
    @POST("v1/class/saveLastExercise")
    Observable<BaseResponse> saveLastExercise(@Body Map<String,Object> body);

    //v1/guide/save  首次引导是否使用过
    @POST("v1/guide/save")
    Observable<BaseResponse<Integer[]>> guideSave(@Body Map<String,Object> body);

    //v1/guide/query  查看引导是否使用过
    @POST("v1/guide/query")
    Observable<BaseResponse<Integer[]>> guideQuery();
    //v1/class/ensureUse
    @POST("v1/class/ensureUse")
    Observable<BaseResponse> ensureUse();

    //v1/oss/token
    @POST("v1/oss/token")
    Observable<BaseResponse<BackupTokenBean>> getBackupToken();

    //v1/book/seriesList
    @POST("v1/book/seriesList")
    Observable<BaseResponse<List<SeriesBean>>> seriesList(@Body Map<String,Object> body);

    //v1/book/bookList
    @POST("v1/book/bookList")
    Observable<BaseResponse<List<BookBean>>> bookList(@Body Map<String,Object> body);

    //保存状态
    @POST("v1/class/saveLastClass")
    Observable<BaseResponse> savePracticingLog(@Body Map<String,Object> body);


    /**
     * Returns MusicResp, the same payload type as musicList, so the recent list and the full list
     * can be handled the same way.
     */
    @POST("v1/book/musicsRecently")
    Observable<BaseResponse<MusicResp>> musicsRecently(@Body Map<String,Object> body);


    //强制下线
    @POST("v1/class/offline")
    Observable<BaseResponse> offline();

    //v1/search/searchKeyHistory
    @POST("v1/search/searchKeyHistory")
    Observable<BaseResponse<List<SearchBean>>> searchKeyHistory(@Body Map<String,Object> body);

    //v1/search/delSearchKeyHistory
    @POST("v1/search/delSearchKeyHistory")
    Observable<BaseResponse> delSearchKeyHistory(@Body Map<String,Object> body);

    //v1/search/searchBooks
    @POST("v1/search/searchBooks")
    Observable<BaseResponse<List<BookBean>>> searchBooks(@Body Map<String,Object> body);

    //v1/search/searchMusics
    @POST("v1/search/searchMusics")
    Observable<BaseResponse<List<MusicBean>>> searchMusics(@Body Map<String,Object> body);

    //v1/login/otherLogin
    @POST("v1/login/otherLogin")
    Observable<BaseResponse> otherLogin(@Body Map<String,Object> body);


}
