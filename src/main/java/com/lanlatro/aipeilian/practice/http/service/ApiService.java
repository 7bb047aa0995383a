/*
 * Declares every remote call as an interface method. Each one carries @o_2 with a relative path
 * and takes its request fields, when it has any, as one Map<String,Object> marked @a. Each returns
 * an h_2 wrapping BaseResponse, typed with a payload bean where one is expected and left raw
 * otherwise. Some paths are mapped by more than one method: v1/class/queryLastExercise,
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

import i.c.h_2;

import java.util.List;
import java.util.Map;

import o.b0.a;
import o.b0.o_2;

//所有网络请求
public interface ApiService {
    //v1/login/getCountryCodeInfo
    @o_2("v1/login/getCountryCodeInfo")
    h_2<BaseResponse<List<CountryCodeResp>>> getCountryCodeInfo();

    //v1/login/sendSmsCode
    @o_2("v1/login/sendSmsCode")
    h_2<BaseResponse> getSmsCode(@a Map<String,Object> body);

    //v1/login/login
    @o_2("v1/login/login")
    h_2<BaseResponse<LoginBean>> login(@a Map<String,Object> body);

    //v1/third/getQiniuToken
    @o_2("v1/third/getQiniuToken")
    h_2<BaseResponse<QiNiuTokenBean>> getQiNiuToken(@a Map<String,Object> body);

    //v1/user/getUserInfo
    @o_2("v1/user/getUserInfo")
    h_2<BaseResponse<UserBean>> getUserInfo();

    //v1/index/getUserIndexInfo
    @o_2("v1/index/getUserIndexInfo")
    h_2<BaseResponse<UserBean>> getUserIndexInfo();

    //v1/book/musicList
    @o_2("v1/book/musicList")
    h_2<BaseResponse<MusicResp>> musicList(@a Map<String,Object> body);

    //v1/model/getNewModel
    @o_2("v1/model/getNewModel")
    h_2<BaseResponse<ModelInfoBean>> getNewModel();

    //v1/class/queryLastExercise

    @o_2("v1/class/queryLastExercise")
    h_2<BaseResponse<LastPracticingBean>> getLastPracticing(@a Map<String,Object> body);


    //v1/class/queryLastExercise
    @o_2("v1/class/queryLastExercise")
    h_2<BaseResponse<LastPracticingBean>> queryLastExercise(@a Map<String,Object> body);


    //v1/class/musicDetail
    @o_2("v1/class/musicDetail")
    h_2<BaseResponse<MusicDetailBean>> musicDetail(@a Map<String,Object> body);

    //v1/class/saveRepeatStatus
    @o_2("v1/class/saveRepeatStatus")
    h_2<BaseResponse> saveRepeatStatus(@a Map<String,Object> body);

    //v1/login/logout
    @o_2("v1/login/logout")
    h_2<BaseResponse> logout();

    //result/
    @o_2("result/piano/reading/")
    h_2<BaseResponse<BackupTokenBean>> reading(@a Map<String,Object> body);

    //result/
    @o_2("result/piano/record/")
    h_2<BaseResponse<BackupTokenBean>> record(@a Map<String,Object> body);


    //result/
    @o_2("result/piano/reading")
    h_2<BaseResponse> saveClassAudio(@a Map<String,Object> body);

    //result/
    @o_2("result/piano/record/")
    h_2<BaseResponse> uploadSuccess(@a Map<String,Object> body);




    /**
     * Uses a raw BaseResponse, so callers get only the response envelope with no typed payload.
     * Which keys go into the map is decided entirely by the caller, since the body is untyped.
     */
    @o_2("v1/class/saveRead")
    h_2<BaseResponse> saveRead(@a Map<String,Object> body);

    /**
     * savePracticingLog maps this same path with the same parameter and return types. Changing the
     * path here therefore leaves that method still pointing at the old one.
     */
    @o_2("v1/class/saveLastClass")
    h_2<BaseResponse> saveLastClass(@a Map<String,Object> body);

    /**
     * Writes to the v1/class/saveLastExercise path, while the matching read goes through
     * v1/class/queryLastExercise, which is used by both getLastPracticing and queryLastExercise.
     */
    @o_2("v1/class/saveLastExercise")
    h_2<BaseResponse> saveLastExercise(@a Map<String,Object> body);

    //v1/guide/save  首次引导是否使用过
    @o_2("v1/guide/save")
    h_2<BaseResponse<Integer[]>> guideSave(@a Map<String,Object> body);

    //v1/guide/query  查看引导是否使用过
    @o_2("v1/guide/query")
    h_2<BaseResponse<Integer[]>> guideQuery();
    //v1/class/ensureUse
    @o_2("v1/class/ensureUse")
    h_2<BaseResponse> ensureUse();

    //v1/oss/token
    @o_2("v1/oss/token")
    h_2<BaseResponse<BackupTokenBean>> getBackupToken();

    //v1/book/seriesList
    @o_2("v1/book/seriesList")
    h_2<BaseResponse<List<SeriesBean>>> seriesList(@a Map<String,Object> body);

    //v1/book/bookList
    @o_2("v1/book/bookList")
    h_2<BaseResponse<List<BookBean>>> bookList(@a Map<String,Object> body);

    //保存状态
    @o_2("v1/class/saveLastClass")
    h_2<BaseResponse> savePracticingLog(@a Map<String,Object> body);


    /**
     * Returns MusicResp, the same payload type as musicList, so the recent list and the full list
     * can be handled the same way.
     */
    @o_2("v1/book/musicsRecently")
    h_2<BaseResponse<MusicResp>> musicsRecently(@a Map<String,Object> body);


    //强制下线
    @o_2("v1/class/offline")
    h_2<BaseResponse> offline();

    //v1/search/searchKeyHistory
    @o_2("v1/search/searchKeyHistory")
    h_2<BaseResponse<List<SearchBean>>> searchKeyHistory(@a Map<String,Object> body);

    //v1/search/delSearchKeyHistory
    @o_2("v1/search/delSearchKeyHistory")
    h_2<BaseResponse> delSearchKeyHistory(@a Map<String,Object> body);

    //v1/search/searchBooks
    @o_2("v1/search/searchBooks")
    h_2<BaseResponse<List<BookBean>>> searchBooks(@a Map<String,Object> body);

    //v1/search/searchMusics
    @o_2("v1/search/searchMusics")
    h_2<BaseResponse<List<MusicBean>>> searchMusics(@a Map<String,Object> body);

    //v1/login/otherLogin
    @o_2("v1/login/otherLogin")
    h_2<BaseResponse> otherLogin(@a Map<String,Object> body);


}
