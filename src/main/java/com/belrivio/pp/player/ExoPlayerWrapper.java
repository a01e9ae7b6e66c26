/*
 * Plays either a bare URL or a Track channel through an ExoPlayer instance, behind the PlayerBase
 * interface. play and playChannel first call startPlayback, then build request headers and choose
 * a media source from the URI. initPlayer then builds the player, taking one row of BUFFER_CONFIGS
 * for its buffer sizes. After that, PlayerEventListener drives the flow: the first ready state
 * runs setupTracks, which lists audio and text track groups, restores per-URL settings from
 * PlayedUrlCache and starts playback. Buffering changes go out through notifyStateChange, and
 * idle, ended or error states go to switchChannel. The running and switching flags gate most
 * getters and actions, and most player calls send exceptions to switchChannel(10, true, true).
 */
package com.belrivio.pp.player;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ac;
import com.google.android.exoplayer2.ad;
import com.google.android.exoplayer2.e.c_2;
import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.f_2;
import com.google.android.exoplayer2.h.d.j;
import com.google.android.exoplayer2.h.r;
import com.google.android.exoplayer2.h.s;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.i.b_2;
import com.google.android.exoplayer2.k.k;
import com.google.android.exoplayer2.k.l;
import com.google.android.exoplayer2.k.m;
import com.google.android.exoplayer2.k.o;
import com.google.android.exoplayer2.k.w;
import com.google.android.exoplayer2.l.z;
import com.google.android.exoplayer2.l_2;
import com.google.android.exoplayer2.u;
import com.google.android.exoplayer2.v;
import com.belrivio.pp.Config;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.h.video.FrameRateRenderer;
import com.belrivio.pp.util.CenterLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ExoPlayerWrapper extends PlayerBase {
    private static final String TAG = "f";

    // 오디오 트랙 전환 요청 순번 (지연 작업이 최신 요청인지 확인용)
    private static int audioSwitchSeq;
	
	// 버퍼 크기 설정 후보 [minBufMs, maxBufMs, bufForPlayback, bufAfterRebuffer, totalBytes]
	private static final int[][] BUFFER_CONFIGS = {
			{ 15000, 30000, 2500, 5000, 15 * 1024 * 1024},
			{ 30000, 45000, 2500, 5000, 30 * 1024 * 1024},
			{ 60000, 75000, 2500, 5000, 60 * 1024 * 1024},
			{120000,135000, 2500, 5000,120 * 1024 * 1024},
	};
	
	// 트랙 선택기
	private com.google.android.exoplayer2.j.c trackSelector;
	
	// 버퍼 전체 크기 (바이트)
	private int bufferSize = 0;
	
	// ExoPlayer 인스턴스
	private ac player = null;
	
	// 네트워크 대역폭 측정기
	private l bandwidthMeter = null;
	
	// 트랙 선택 팩토리
	private com.google.android.exoplayer2.j.f.a trackSelectionFactory = null;
	
	// 버퍼 메모리 할당자
	private k allocator = null;
	
	// 재생 위치 계산용 Timeline.Period 재사용 객체
	private ad.a period = null;
	
	// 실시간 프레임레이트 측정기. 디스플레이 주사율 자동 설정(pref_key_afr)에 사용
	private FrameRateRenderer frameRateSource = null;
	
	// 플레이어 이벤트 리스너
	private PlayerEventListener playerEventListener = null;
	
	// 비디오 크기 변경 리스너
	private VideoSizeListener videoSizeListener = null;
	
	// 자막 수신 리스너
	private com.google.android.exoplayer2.i.k subtitleListener = null;
	
	// 전송 리스너
	private com.google.android.exoplayer2.l.g transferListener = null;
	
	// 픽셀 비율 (비디오 크기 변경 콜백에서 갱신)
	private float pixelAspectRatio = 1.0f;
	
	// 오디오 렌더러 인덱스 (-1이면 없음)
	private int audioTrackIndex = -1;
	
	// 자막 렌더러 인덱스
	private int textTrackIndex = -1;
	
	// 플레이어가 선택한 오디오 트랙 그룹 인덱스
	private int selectedTrackIndex = -1;
	
	// 재생 시작 시점의 위치 오프셋 (getPosition()에서 차감)
	private long timeOffset = 0;
	
	// HLS 소스 여부
	private boolean isHlsSource = false;
	
	// 프레임레이트 체크 예약 여부
	private boolean frameRateCheckPending = false;
	/**
	 * A value of -1 means no measurement yet. checkFrameRate fills it from
	 * frameRateSource.getFrameRate(). describeVideoFormat adds an fps part only when it is
	 * positive, shows "N/A fps" for exactly 0, and adds nothing for negatives; setSilent puts it
	 * back to -1.
	 */
	private float frameRate = -1f;
	
    // 기본 생성자
    public ExoPlayerWrapper(PlaybackController controller) {
        super(controller);
		
        playerEventListener = new PlayerEventListener();
        videoSizeListener = new VideoSizeListener();
        
        // The anonymous listener captures the constructor parameter controller, not a field.
        // Captions are dropped while picture-in-picture or multi-window is active; otherwise they
        // are forwarded as listener event 9.
        subtitleListener = new com.google.android.exoplayer2.i.k() {
            @Override
            public void a (List<b_2> subtitles) {
                if ( controller != null && (controller.isPictureInPicture() || controller.isMultiWindow()) ) return;
                notifyListener(9, subtitles);
            }
        };
		
        // The same bandwidthMeter object is handed to the track selection factory here and to each
        // data source built in createMediaSource and UdpDataSourceFactory.
        bandwidthMeter = new l();
        trackSelectionFactory = new com.google.android.exoplayer2.j.a.a_2(bandwidthMeter);
        // This one period object is passed into every getPosition call instead of a new one per
        // call.
        period = new ad.a();
    }
    
    
    // ExoPlayer 플레이어 인스턴스를 중지하고 관련 리소스를 해제합니다.
    private void releasePlayer() {
        // Does nothing when no player exists, so calling it twice, as stop and setSilent can, is
        // harmless.
        if (player != null) {
			// Exceptions from the player calls are only logged, so the fields below are still
			// cleared and the old player is not reused.
			try {
                player.a();
                player.b(playerEventListener);
                player.b(videoSizeListener);
                player.b(subtitleListener);
            } catch ( Exception e ) {
                Log.e(TAG, "Exception", e);
            }
			
            frameRateSource = null;
            allocator = null;
            trackSelector = null;
            player = null;
            // Clearing the listener's flags lets the next player's first ready state run
            // setupTracks again.
            playerEventListener.resetBufferFlags();
            
            if (surfaceHolder != null) surfaceHolder.setKeepScreenOn(false);
        }
    }
    
    
    // 재생을 준비합니다. 채널 전환 중이면 false를 반환합니다.
    private boolean startPlayback() {
        // isSwitching() comes from the base class; while it is true the request is dropped and the
        // caller returns without touching any fields.
        if (isSwitching()) return false;
        
        // The full state reset in setSilent, which also releases any player, runs only when no
        // player exists at this point.
        if (player == null) setSilent (true);
        
        switchChannel(0, false, false);
        return true;
    }
    
    
    // 채널에 설정된 User-Agent 및 X-Forwarded-For HTTP 헤더를 추출합니다.
    private Map<String, String> getRequestHeaders() {
        // channel.subtitle이 User-Agent를 지정하면 이를 사용,
        // 아니면 설정 페이지의 값(pref_key_user_agent) 사용
        String userAgent = null;
        // Returns null when there is neither a user agent nor a description; play and playChannel
        // then fall back to their built-in user-agent string.
        Map<String, String> customHeaders;
        
        if (channel != null) userAgent = channel.subtitle;
        // The preference is consulted only when channel.subtitle is null. An empty subtitle string
        // therefore skips the preference, and TextUtils.isEmpty then leaves out the user-agent
        // header.
        if (userAgent == null) userAgent = MainActivity.preferences.getString("pref_key_user_agent", null);
        customHeaders = (!TextUtils.isEmpty(userAgent)) ? new HashMap<String, String>() : null;
        if(customHeaders != null)customHeaders.put("user-agent", userAgent);
        
        // "X-Forwarded-For" 헤더에 채널 설명 값 기재
        if (channel != null && channel.description != null) {
            if (customHeaders == null) customHeaders = new HashMap<String, String>();
            // Keys are lower case because callers read the agent back with get("user-agent"). A
            // channel with a description but no agent yields a map holding only x-forwarded-for.
            customHeaders.put("x-forwarded-for", channel.description);
        }
        
        return customHeaders;
    }
    
    
    // 미디어 트랙 정보를 파싱하고 저장된 설정을 적용한 뒤 재생을 시작합니다.
    private void setupTracks() {
		
        // getPosition returns 0 while switching is true, so this is cleared first; otherwise the
        // timeOffset reading further down would see 0.
        switching = false;
        
        // All lists are rebuilt from scratch because setupTracks runs once for each new player.
        audioNames.clear();
        subtitleNames.clear();
        audioIds.clear();
        videoNames.clear();
        videoIds.clear();
		
        // 렌더러별 트랙 그룹에서 언어/코덱 정보를 누적해 이름 목록에 추가
        com.google.android.exoplayer2.j.e.a trackInfo = (trackSelector != null) ? trackSelector.c() : null;
        if(trackInfo != null){
            int rendererCount = trackInfo.a();
            
            for(int r = 0; r < rendererCount; ++r) {
                s trackGroups = trackInfo.b(r);
                
                if(trackGroups == null || trackGroups.b == 0) continue;
                
                switch(player.a(r)) {
                    case 1: // 오디오 렌더러
                        audioTrackIndex = r;
                        
                        // Each group becomes one entry. audioIds stores the group index i, so
                        // position n in audioNames maps back to track group audioIds.get(n).
                        for(int i = 0; i < trackGroups.b; i++){
                            r group = trackGroups.a(i);
                            
                            if(group == null) continue;
                            
                            String audioName = null;
                            String subtitleName = null;
                            
                            for(int j = 0; j < group.a_4; j++){
                                l_2 format = group.a(j);
                                
                                if(format == null) continue;
                                
                                // Per group, values from all formats are joined with ", ", with
                                // "und" in place of a null; two formats with "eng" and null give
                                // "eng, und".
                                audioName = (audioName == null) ? "" : audioName + ", ";
                                audioName += (format.y == null) ? "und" : format.y;
                                
                                subtitleName = (subtitleName == null) ? "" : subtitleName + ", ";
                                subtitleName += describeAudioFormat(format);
                            }
                            
                            audioNames.add(audioName);
                            audioIds.add(i);
                            subtitleNames.add(subtitleName);
                        }
                        break;
                        
                    // Entries found for this renderer go into videoNames and videoIds, which
                    // setZoom uses as its index table.
                    case 3: // 텍스트 렌더러
                        textTrackIndex = r;
                        
                        for(int i = 0; i < trackGroups.b; i++){
                            r group = trackGroups.a(i);
                            
                            if(group == null) continue;
                            
                            String audioName = null;
                            
                            for(int j = 0; j < group.a_4; j++){
                                l_2 format = group.a(j);
                                
                                if(format == null) continue;
                                
                                audioName = (audioName == null) ? "" : audioName + ", ";
                                audioName += (format.y == null) ? "und" : format.y;
                            }
                            
                            videoNames.add(audioName);
                            videoIds.add(i);
                        }
                        
                        // With true, setTrackEnabled switches the text renderer off. It stays off
                        // until setZoom picks a group, because setZoom passes false to the same
                        // builder call before applying the override.
                        setTrackEnabled(textTrackIndex, true);
                        break;
                        
                    default:
                        break;
                }
            }
        }
		
        // 이전 재생 기록에서 설정 불러오기
        int audio = -1;
        int delay = 0;
        int subtitle = -1;
        // The cache key depends on the source: sourceType 1, set by playChannel, uses the resolved
        // channel URL, and any other value uses the second URL given to play.
        String url = (sourceType == 1) ? PlaybackController.resolveUrl(channel) : secondaryUrl;
        PlayedUrlCache.PlaybackEntry prevEntry = PlayedUrlCache.findEntry(url);
		
        if (prevEntry != null) {
            String v;
			
            // 디인터레이스 불러오기 설정
            v = prevEntry.deintMode;
            // Matching ignores case and starts at index 1. A stored value equal only to entry 0,
            // or not in the table at all, leaves the current index unchanged.
            if (v != null) for (int i = 1; i < PlaybackController.ONOFF_MODES.length; i++) if (v.equalsIgnoreCase(PlaybackController.ONOFF_MODES[i])) {
                aspectRatioIndex = i;
                break;
            }
			
            // 화면비율 불러오기 설정
            v = prevEntry.aspectRatio;
            if (v != null) for (int i = 1; i < PlaybackController.ASPECT_RATIOS.length; i++) if (v.equalsIgnoreCase(PlaybackController.ASPECT_RATIOS[i])) {
                scaleIndex = i;
                break;
            }
			
            // 크기조정 불러오기 설정
            v = prevEntry.zoom;
            if (v != null) for (int i = 1; i < PlaybackController.SCALE_MODES.length; i++) if (v.equalsIgnoreCase(PlaybackController.SCALE_MODES[i])) {
                rateIndex = i;
                break;
            }
			
            // If no entry is found, audio and subtitle stay -1 and delay stays 0, so none of the
            // restore calls below run.
            audio = prevEntry.audioTrack;
            delay = prevEntry.audioShift;
            subtitle = prevEntry.subtitles;
        }
		
        // 수동 설정 내역
        setBufferType(aspectRatioIndex);
		
        // 오디오 트랙 적용(자동 설정)
        if (audio >= 0) selectAudioTrack(audio);
		
        // 오디오 싱크 적용(자동 설정)
        if (0 != delay) setAudioDelay(delay);
		
        // 수동 설정 내역
        if (subtitle >= 0) setZoom(subtitle);
        resize(scaleIndex, rateIndex);
        
        // 재생 시작
        try{
            // If starting fails, the method leaves through switchChannel, and pendingChannel and
            // switchTime at the end are not updated.
            player.a(true);
        }catch(Exception e){
            switchChannel(10, true, true);
            return;
        }
        
        if(source != null)source.applyVolume(false);
		
        // 오류로 재시작 하는 경우 대기 메시지 부여
        notifyListener(2, channelPending ? "RECONNECTING_CHANNEL" : null);
        
        try{
            // play() stores its position argument in errorCount. A positive value is therefore
            // passed to player.a(long), the same call seekToPercent makes before event 8, and the
            // frame-rate check and timeOffset are skipped on that path.
            if (errorCount > 0) {
                player.a((long) errorCount);
                notifyListener(8, null);
            } else {
                checkFrameRate(false);
                
                // Only channels with a tag set timeOffset; playChannel uses that tag directly as
                // the stream URL.
                if(channel != null && channel.tag != null){
                    timeOffset = 0;
                    // timeOffset is zeroed before calling getPosition() so the reading is the
                    // raw position; that value then becomes the baseline later positions are
                    // measured from.
                    timeOffset = getPosition();
                }
            }
        }catch(Exception e){
            switchChannel(10, true, true);
            return;
        }
        
        lastUrl = null;
        pendingChannel = channel;
        switchTime = System.currentTimeMillis();
    }
	
	
    /**
     * 플레이어 오류 시 오류 처리로 채널을 전환합니다.
     */
	private boolean onError(){
        // This is called from the listener's error callback; the return value is always true.
        switchChannel(10, true, true);
        return true;
    }
	
	
    /**
     * 재생 종료 또는 유휴 상태 수신 시 호출됩니다.
     */
	private void onPlaybackEnded(){
		// Both the idle (1) and ended (4) states in PlayerEventListener lead here, and both pass
		// code 5 to switchChannel.
		switchChannel(5, false, false);
	}
	
	
    // MediaSource 생성
	  private com.google.android.exoplayer2.h.k createMediaSource(Uri uri, String userAgent) {
        // The flag is reset on every build so that a previous HLS source does not leave it true.
        // hasDuration reads it.
        isHlsSource = false;
		  
        // 0: DASH, 1: SmoothStreaming, 2: HLS, 3: 기타
        int sourceType = (uri.getLastPathSegment() == null) ? 3 : z.j(uri.getLastPathSegment());
		switch(sourceType){
			case 0:
				// The first data source receives bandwidthMeter; the second is built with null in
				// its place.
				return new com.google.android.exoplayer2.h.c.d.c(
						new com.google.android.exoplayer2.h.c.g.a(new o(userAgent, bandwidthMeter)),
						new o(userAgent, null)
				).a(uri);
				
			case 1:
				return new com.google.android.exoplayer2.h.e.d.a(
				    		new com.google.android.exoplayer2.h.e.a_2.a(new o(userAgent, bandwidthMeter)),
				    		new o(userAgent, null)
		    ).a(uri);
				
			case 2:
				isHlsSource = true;
				return new j.a(new o(userAgent, bandwidthMeter, 8000, 8000, true)).a(uri);
				
			case 3:
                // Case 3 reads through UdpDataSourceFactory, which picks the data source by the
                // URI scheme.
                c_2 factory = new c_2();
                factory.a(9);
				
                com.google.android.exoplayer2.h.i.a mediaSourceFactory = new com.google.android.exoplayer2.h.i.a(
                        new UdpDataSourceFactory(uri, userAgent)
                );
                mediaSourceFactory.a(factory);
				return mediaSourceFactory.a(uri);
				
			default:
				throw new IllegalStateException("Unsupported type: " + sourceType);
		}
	}

    /**
     * Matching is exact and case-sensitive. Any MIME string not listed, including other parameter
     * variants, gives "N/A". describeAudioFormat checks for null first, because a switch on a null
     * String throws.
     */
    private String getAudioMimeType(String mimeType) {
        switch (mimeType) {
            case "audio/3gpp":
                return "3gpp";
            case "audio/amr-wb":
                return "amr-wb";
            case "audio/eac3":
                return "eac3";
            case "audio/mp4a-latm":
                return "aac";
            case "audio/mp4":
                return "mp4";
            case "audio/mpeg":
                return "mpeg";
            case "audio/mpeg-L1":
                return "mp1";
            case "audio/mpeg-L2":
                return "mp2";
            case "audio/ac3":
                return "ac3";
            case "audio/vnd.dts":
                return "dts";
            case "audio/vnd.dts.hd":
                return "dts-hd";
            case "audio/vnd.dts.hd;profile=lbr":
                return "dts-ex";
            case "audio/true-hd":
                return "truehd";
            case "audio/flac":
                return "flac";
            case "audio/opus":
                return "opus";
            case "audio/vorbis":
                return "vorbis";
            case "audio/webm":
                return "webm";
            case "audio/raw":
                return "raw";
            default:
                return "N/A";
        }
    }


    /**
     * Builds four comma-separated parts. Example: f "audio/mp4a-latm", r 2, b 128000, s 48000
     * gives "aac, stereo, 128 kb/s, 48000 Hz". A b of 1500 shows as "1 kb/s" because of integer
     * division, and any zero or negative field prints "N/A".
     */
    private String describeAudioFormat(l_2 format) {
        if(format == null || format.f == null) return null;

        StringBuilder sb = new StringBuilder(128);

        sb.append(getAudioMimeType(format.f));
        sb.append(", ");

        if(format.r <= 0) sb.append("N/A");
        else if(format.r == 1) sb.append("mono");
        else if(format.r == 2) sb.append("stereo");
        else sb.append(String.format(Locale.US, "%d ch", format.r));

        sb.append(", ");
        if(format.b <= 0) sb.append("N/A");
        else if(format.b < 1000) sb.append(String.format(Locale.US, "%d bit/s", format.b));
        else sb.append(String.format(Locale.US, "%d kb/s", format.b / 1000));

        sb.append(", ");
        if(format.s <= 0) sb.append("N/A");
        else sb.append(String.format(Locale.US, "%d Hz", format.s));

        return sb.toString();
    }


    /**
     * 비디오 크기가 감지되었을 때 호출되는 콜백입니다.
     */
	private void onVideoSizeChanged(int width, int height, float pixelAspectRatio){
        // The new size and pixel ratio take part in the next viewport calculation. The ratio
        // matters only when the aspect mode is 0, where the width is multiplied by it.
        Log.i(TAG, "Detected video size " + width + " x " + height);
        
        this.videoWidth = width;
        this.videoHeight = height;
        this.pixelAspectRatio = pixelAspectRatio;
        
        resize (scaleIndex, rateIndex);
    }
    
    
    // 특정 렌더러의 비활성화 여부를 설정합니다. (두 번째 인자가 true이면 렌더러를 끔)
    private void setTrackEnabled(int rendererIndex, boolean enabled) {
        // The selector's builder is taken, changed for one renderer index, and passed back to
        // trackSelector.a; without that last step the change has no effect.
        if (trackSelector == null) return;
        
        com.google.android.exoplayer2.j.c.d builder = trackSelector.b();
        builder.a(rendererIndex, enabled);
        trackSelector.a(builder);
    }
	
	
	// 지연 되었다가 수행해야 하는 작업
	private void postDelayed2(Runnable ft, long delay){
		// Tasks always run on the main thread, whatever thread posts them. No handle is kept, so
		// they cannot be cancelled, which is why every task checks the state again before acting.
		new Handler(Looper.getMainLooper()).postDelayed(ft, delay);
	}
	
	
	/**
	 * This is set only on API 21 and above in applyViewport. getAspectRatio returns it only while
	 * running and not switching; on older API levels it stays null.
	 */
	private Rational videoAspectRatio = null;
		
	// 프레임 레이트를 측정하여 디스플레이 주사율에 적용 (측정 전이면 다시 예약)
	private	void checkFrameRate(boolean next){
		
		// A call with false is a new request and is ignored while a check is pending; true marks a
		// retry from the task itself. setSilent is the only place that clears the flag, so later
		// false calls, such as from the seek callback, return here until the next setup.
		if(!next && frameRateCheckPending) return;
		else if(frameRateSource == null) return;
			
		frameRateCheckPending = true;
		
		// The renderer is captured so the task can detect a replaced or released player:
		// releasePlayer sets frameRateSource to null and initPlayer assigns a new one, and either
		// makes the identity check fail.
		final FrameRateRenderer renderer = frameRateSource;
		
		postDelayed2(new Runnable(){
			@Override
			public	void run(){
				if((renderer != frameRateSource) || !running || switching) return;
				
				boolean changed = false;
				
				// A negative value means no measurement yet, so the check is rescheduled 2 s later
				// with next true. Zero ends the checks and leaves frameRate at 0, which shows as
				// "N/A fps".
				frameRate = frameRateSource.getFrameRate();
				
				if(frameRate < 0){
					checkFrameRate(true);
					return;
				}else if(frameRate == 0) return;
				
				// setRefreshRate is called with true only after the call with false has returned
				// true.
				if(setRefreshRate(frameRate, false)){
					
					if(audioTrackIndex >= 0){
						changed = true;
						
						// 주사율 변경 동안 오디오 렌더러를 끔
						setTrackEnabled (audioTrackIndex, true);
					}
					
					setRefreshRate(frameRate, true);
					MainActivity.instance.refreshSurface();
				}
				
				// The audio renderer is switched back on 2 s later, but only if the same renderer
				// is still current and playback is still running and not switching.
				if(changed) postDelayed2(new Runnable(){
					@Override
					public	void run(){
						if((audioTrackIndex >= 0) && (renderer == frameRateSource) && running && !switching){
							setTrackEnabled (audioTrackIndex, false);
						}
					}
				}, 2 * 1000);
			}
		}, 2 * 1000);
		
	}
	
	

    // MediaPlayer API 오버라이드
	
    
    @Override
    public	Bitmap captureFrame(){
		return null;
	}

    @Override
    public boolean isSeekable(){
		return !switching && running;
    }


    @Override
    protected int setAudioDelay(int delay){
        return super.setAudioDelay(delay);
    }


    // 재생 위치를 이동합니다. isPercent가 true면 전체 길이 대비 위치, 아니면 현재 위치 기준 상대 이동
    @Override
    public void seekToPercent( float percent, boolean isPercent ) {
        // Example with duration 600000 and percent 25: the absolute form gives 150000. The
        // relative form with a position of 100000 and percent -50 gives -200000, which is clamped
        // to 0.
        if( !running || switching ) return;
		
        long duration;
        try{
            duration = player.d();
        }catch(Exception e){
            switchChannel(10, true, true);
            return;
        }
		
        // A duration of zero or less, as reported for live streams, means no seek is done.
        if ( duration <= 0 ) return;
		
        long current;
        try{
            current = (isPercent == false) ? (long)(player.e() + (percent * duration / 100)) : (int)(percent * duration / 100);
    		
            // The target is kept within [0, duration - 1].
            if ( current >= duration ) current = duration - 1;
            if ( current < 0 ) current = 0;
            
            player.a((long)(int)current);
            notifyListener(8, null);
        }catch(Exception e){
            switchChannel(10, true, true);
        }
    }


    // 화면 비율과 크기조정 모드에 따라 SurfaceView 레이아웃을 계산합니다.
    @Override
    public void applyViewport(int aspectRatio, int zoomMode, int width, int height, int x, int y) {
        // The indices are stored before the early returns, so a later resize uses them even if no
        // surface exists yet.
        scaleIndex = aspectRatio;
        rateIndex = zoomMode;
        
        if (surfaceView == null) return;
        if (surfaceHolder == null) return;
        if (width <= 0) return;
        if (height <= 0) return;
        
        int ratioMode = loadIndexFromPrefs(aspectRatio, PlaybackController.ASPECT_RATIOS, "pref_key_default_aspect_ratio");
        int scaleMode = loadIndexFromPrefs(zoomMode, PlaybackController.SCALE_MODES, "pref_key_default_zoom_mode");
        boolean multiWindowLayout = true;
        int layoutWidth;
        int layoutHeight;
        
        // Fill mode (2), or an unknown video size, makes the surface take the whole area.
        if (scaleMode != 2 && getVideoWidth() > 0 && getVideoHeight() > 0) {
            int[] ratio = new int[2];
            if (ratioMode == 0) {
                ratio[0] = 0;
                ratio[1] = 0;
            } else {
                // Entries are read at ratioMode + 1 and split on ":"; an entry such as 4:3 would
                // give {4, 3}.
                String[] parts = PlaybackController.ASPECT_RATIOS[ratioMode + 1].split(":");
                ratio[0] = Integer.parseInt(parts[0]);
                ratio[1] = Integer.parseInt(parts[1]);
            }
            
            double scaledWidth;
            if (ratio[0] == 0) scaledWidth = getVideoWidth() * pixelAspectRatio;
            else scaledWidth = (int) ((double) getVideoHeight() * ratio[0] / ratio[1]);
            
            // The video is first fitted to the full width. Example: area 1920x1080, video 720x576,
            // pixel ratio 1, mode 0 gives height 1536. That exceeds 1080, so the layout becomes
            // 1350x1080, unless scaleMode is 1, which keeps 1920x1536.
            double scale = width / scaledWidth;
            layoutHeight = (int) (getVideoHeight() * scale);
            
            if (layoutHeight <= height || scaleMode == 1) {
                layoutWidth = width;
            } else {
                layoutWidth = (int) (scaledWidth * ((double) height / getVideoHeight()));
                layoutHeight = height;
            }
        } else {
            layoutWidth = width;
            layoutHeight = height;
        }
        
        if (Build.VERSION.SDK_INT >= 21) videoAspectRatio = new Rational(layoutWidth, layoutHeight);
        
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        layoutParams.width = layoutWidth;
        layoutParams.height = layoutHeight;
        
        if (layoutParams instanceof CenterLayout.LayoutParams) {
            CenterLayout.LayoutParams centerParams = (CenterLayout.LayoutParams) layoutParams;
            centerParams.leftMargin = x;
            centerParams.topMargin = y;
            centerParams.maxWidth = width;
            centerParams.maxHeight = height;
            // multiWindowLayout is always true here, so fillParent is true exactly when a source
            // exists and reports multi-window.
            centerParams.fillParent = (source == null || !source.isMultiWindow()) ? false : multiWindowLayout;
        }
        
        surfaceView.setLayoutParams(layoutParams);
        
        // The surface buffer uses the video's own size when it is known, and the layout size
        // otherwise.
        if (getVideoWidth() > 0 && getVideoHeight() > 0) {
            surfaceHolder.setFixedSize(getVideoWidth(), getVideoHeight());
            return;
        }
        
        surfaceHolder.setFixedSize(layoutWidth, layoutHeight);
    }


    @Override
    public void setSurfaceView( SurfaceView surface ) {
        // Passing null detaches the surface; the player then receives a null surface as well.
        surfaceView = surface;
        surfaceHolder = (surface != null) ? surface.getHolder() : null;
        
        try {
            if (player != null) {
			player.a(surfaceHolder != null ? surfaceHolder.getSurface() : null);
                // The screen stays on only while a channel is switching or running.
                if ((switching || running) && (surfaceHolder != null)) surfaceHolder.setKeepScreenOn(true);
            }
        } catch ( Exception e) {
            Log.e(TAG, "Exception", e);
        }

        reapplySize();
    }

    // 플레이어 음량을 로그 곡선으로 설정합니다. isMute가 true면 0
    @Override
    protected void setPlaybackRate(float value, boolean isMute) {
        if (player == null) return;

        float fVolume;

        if (isMute) {
            fVolume = 0f;
        } else {
            // The slider value is mapped onto a log curve. 0.5 gives 1 - log(50)/log(100) ≈ 0.15,
            // 0.9 gives 0.5, and 0 gives 0. At 1, log(0) is negative infinity, so the result is
            // infinity, which the clamp below turns into 1.
            fVolume = 1.0f - (float) (Math.log(100.0f - value * 100.0f) / Math.log(100.0));
        }

        if (fVolume < 0.0f) fVolume = 0.0f;
        else if (fVolume > 1.0f) fVolume = 1.0f;

        try{
            player.a(fVolume);
        }catch(Exception e){
            switchChannel(10, true, true);
        }
    }

    @Override
    public void play(String url, String url2, int urlFlag, int position) {
        pendingChannel = null;
        if (!startPlayback()) return;
        
        primaryUrl = url;
        secondaryUrl = url2;
        
        // With channel null, getRequestHeaders can only take the user agent from the preference.
        this.channel = null;
        // The start position is kept in errorCount; setupTracks seeks to it once the player is
        // ready.
        errorCount = position;
        sourceType = urlFlag;
        
        switching = true;
        running = true;
        switchStartTime = System.currentTimeMillis();

        Map<String, String> customHeaders = getRequestHeaders();
        notifyListener(1, null);
        
        String scheme = (customHeaders != null) ? customHeaders.get("user-agent") : null;
        if(scheme == null) scheme = "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0";
        
        try{
            initPlayer (createMediaSource(Uri.parse(url), scheme));
        }catch(Exception e){
            switchChannel(10, true, true);
            return;
        }
    }

    @Override
    public void playChannel(Track ch) {

        // 대기 중인 채널이 요청 채널과 다르면 취소
        if(pendingChannel != null) if (!pendingChannel.isSameAs (ch)) pendingChannel = null;

        if (ch == null) return;
        if (ch.title == null) return;

        
        if (!startPlayback()) return;

		
        this.channel = ch;
        primaryUrl = null;
        secondaryUrl = null;
        errorCount = 0;
        sourceType = 1;
        
        switching = true;
        running = true;
        switchStartTime = System.currentTimeMillis();
		
        Map<String, String> customHeaders = getRequestHeaders();
        
        notifyListener(1, channelPending ? "RECONNECTING_CHANNEL" : null);
		
		// StreamLauncher runs before the media source is built, for channels that carry a token.
		if(ch.token != null) StreamLauncher.launch(ch);
        
        String scheme = (customHeaders != null) ? customHeaders.get("user-agent") : null;
        if(scheme == null) scheme = "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0";
        
        try{
            // A channel's tag, when present, is the URL itself; otherwise the address comes from
            // getUdpxyUrl.
            initPlayer (createMediaSource(Uri.parse((ch.tag == null) ? getUdpxyUrl(ch) : ch.tag), scheme));
        }catch(Exception e){
            switchChannel(10, true, true);
            return;
        }
    }

    @Override
    public void stop() {
        restart(false);
        Log.d(TAG, "Player releasing");
        // After this, the listeners, meter and factory are null. The constructor is the only place
        // that assigns them, so nothing sets them again once stop has run.
        releasePlayer();
		
        playerEventListener = null;
        videoSizeListener = null;
        subtitleListener = null;
        period = null;
        frameRateSource = null;
        allocator = null;
        trackSelectionFactory = null;
        trackSelector = null;
        bandwidthMeter = null;

        Log.d(TAG, "Player released");
    }

    // 재생 상태를 초기화합니다.
    @Override
    protected void setSilent(boolean silent) {
        // Releases any player, then returns every playback field to its initial value. Clearing
        // frameRateCheckPending lets the next setup schedule a new frame-rate check.
        releasePlayer();
        if (source != null) source.applyVolume(false);
        
        switching = false;
        running = false;
        prepared = false;
        released = false;
        audioNames.clear();
        audioIds.clear();
        subtitleNames.clear();
        selectedAudio = -1;
        super.setAudioDelay(0);
        videoNames.clear();
        videoIds.clear();
        subtitleIndex = -1;
        channel = null;
        primaryUrl = null;
        secondaryUrl = null;
        errorCount = 0;
        videoWidth = 0;
        videoHeight = 0;
        pixelAspectRatio = 1.0f;
        aspectRatioIndex = 0;
        scaleIndex = 0;
        rateIndex = 0;
        audioTrackIndex = -1;
        textTrackIndex = -1;
        selectedTrackIndex = -1;
        timeOffset = 0;
        isHlsSource = false;
        frameRateCheckPending = false;
        frameRate = -1f;
    }

    // 오디오 트랙을 선택합니다.
    @Override
    public void selectAudioTrack(int index) {
        // Requires a known audio renderer, an index different from the current one, and an index
        // within audioIds.
        if (audioTrackIndex >= 0 && index != selectedAudio && audioIds.size() > index) {
            try{
                com.google.android.exoplayer2.j.e.a trackInfo = trackSelector.c();
                s trackGroups = trackInfo.b(audioTrackIndex);
                int trackCount = trackGroups.a(audioIds.get(index)).a_4;
                
                // 재생 가능한 트랙만 모음
                ArrayList<Integer> supported = new ArrayList<>(trackCount);
                for (int i = 0; i < trackCount; i++) {
                    if (trackInfo.a(audioTrackIndex, audioIds.get(index), i) == 4) supported.add(i);
                }
                
                // If no format in the group passes the check, no override is built and
                // builder.a(audioTrackIndex) is applied instead.
                com.google.android.exoplayer2.j.c.e override = null;
                int[] tracks;
                if (supported.size() > 0) {
                    tracks = new int[supported.size()];
                    for (int i = 0; i < supported.size(); i++) tracks[i] = supported.get(i);
                } else {
                    tracks = null;
                }
                
                // 오디오 렌더러를 잠시 끄고 트랙을 바꿔야 하는 경우
                boolean resetRenderer = Config.resetAudioRenderer && Build.VERSION.SDK_INT >= 26;
                if (resetRenderer) setTrackEnabled(audioTrackIndex, true);
                
                if (tracks != null) override = new com.google.android.exoplayer2.j.c.e(audioIds.get(index), tracks);
                
                com.google.android.exoplayer2.j.c.d builder = trackSelector.b();
                if (override != null) builder.a(audioTrackIndex, trackGroups, override);
                else builder.a(audioTrackIndex);
                trackSelector.a(builder);
                
                if (resetRenderer) {
                    // Only the newest request's task switches the renderer back on. With two
                    // switches 200 ms apart, the sequence numbers are 1 and 2; the first task sees
                    // 2 and does nothing, and the second re-enables the renderer.
                    audioSwitchSeq++;
                    final int seq = audioSwitchSeq;
                    postDelayed2(new Runnable(){
                        @Override
                        public void run(){
                            if (seq == audioSwitchSeq && running) setTrackEnabled(audioTrackIndex, false);
                        }
                    }, 500);
                }
                
                if (source != null) source.applyVolume(false);
            }catch(Exception e){
                switchChannel(10, true, true);
                return;
            }
            
            // Stored only after the selection succeeded; on an exception the previous choice stays
            // recorded.
            selectedAudio = index;
        }
    }

    // 자막 트랙을 선택합니다. 음수면 자막을 끕니다.
    @Override
    public void setZoom(int position) {
        if (position >= 0) {
            // An out-of-range index returns without changing subtitleIndex.
            if (videoIds.size() <= position) return;

            int id = videoIds.get(position);
			
            try{
                if (textTrackIndex >= 0) {
                    s trackGroups = trackSelector.c().b(textTrackIndex);
				
                    // Every format in the chosen group is included in the override.
                    int[] trackGroupIndices = new int[trackGroups.a(id).a_4];
                    for (int i = 0; i < trackGroupIndices.length; i++) trackGroupIndices[i] = i;
				
                    com.google.android.exoplayer2.j.c.e override = new com.google.android.exoplayer2.j.c.e(id, trackGroupIndices);
					
                    com.google.android.exoplayer2.j.c.d builder = trackSelector.b();
                    builder.a(textTrackIndex, false);
                    
                    builder.a(textTrackIndex, trackGroups, override);
                    trackSelector.a(builder);
                }
            }catch(Exception e){
                switchChannel(10, true, true);
                return;
            }
        } else {
            // Clearing touches the selector only if a subtitle was selected; any negative position
            // is stored as -1.
            if (subtitleIndex >= 0 && textTrackIndex >= 0) {
                try{
                    com.google.android.exoplayer2.j.c.d builder = trackSelector.b();
                    builder.a(textTrackIndex, true);
                    builder.a(textTrackIndex);
                    trackSelector.a(builder);
                }catch(Exception e){
                    switchChannel(10, true, true);
                    return;
                }
            }
            position = -1;
        }
        
        subtitleIndex = position;
    }

	@Override
    public void setPaused(boolean paused) {
        // prepared serves as the paused flag here. The player resumes only when prepared is true
        // and paused is true; every other combination pauses and sets prepared. notifyStateChange
        // reads the same flag.
        if( !running || switching ) return;

        if ( prepared && paused ) {
			try {
                player.a(true);
            } catch (Exception e) {
                switchChannel(10, true, true);
                return;
            }
            prepared = false;
			
            notifyListener (3, "PLAY_AFTER_PAUSE");
        } else {
			try {
                player.a(false);
            } catch (Exception e) {
                switchChannel(10, true, true);
                return;
            }
            prepared = true;
            notifyListener (4, null);
        }
    }

    @Override
    public void setBufferType(int bufferType) {
		aspectRatioIndex = bufferType;
    }

    @Override
    public long getDuration() {
        // Returns -1 until setupTracks has cleared switching on a running player.
        if(running != true || switching != false) return -1;
        
        try{
            return player.d();
        }catch(Exception e){
            switchChannel(10, true, true);
            return -1;
        }
    }
    
    @Override
    public long getPosition() {
        try{
            if(running != true || switching != false) return 0;
            
            // The channel baseline is subtracted first. When timeline.a() is false, a further
            // amount read through the shared period object is subtracted as well.
            long position = player.e() - timeOffset;
		
            ad timeline = player.l();
            return (!timeline.a()) ? (position - timeline.a(player.b(), period).c()) : position;
        }catch(Exception e){
            switchChannel(10, true, true);
            return 0;
        }
    }

    @Override
    public boolean hasDuration() {
		// HLS channels (sourceType 1) always report no duration, so getSpeed uses its
		// buffer-fraction path for them.
		if(isHlsSource && sourceType == 1) return false;
        return getDuration() > 0;
    }
	
	

    @Override
    public float getSpeed() {
        
        int progress;
        
        if(running != true || switching != false) return -1;

        try{
            // 길이를 알 수 없는 스트림은 할당자 사용량 기준 버퍼 비율을 반환
            if(allocator != null && hasDuration() != true && bufferSize > 0 ){
                float prog = (float) allocator.e() / bufferSize * 100f;
                if(prog < 0) return 0;
                return (prog > 100) ? 100 : prog;
            }
            progress = player.g();
        }catch(Exception e){
            // Unlike most player calls, a failure here returns -1 without calling switchChannel.
            return -1;
        }

        return progress;
    }
    
    // 타이틀 프로퍼티
	
    @Override
    protected	String 	getTitle(){
        
        if(running != true || switching != false) return null;
        if(player == null) return null;

        try{
            // An exception is logged and turns into a null title.
            return describeVideoFormat(player.h());
        }catch(Exception e){
            Log.e(TAG, "Exception", e);
        }
        
        return null;
    }
    
    
    // 현재 선택된 오디오 트랙 위치를 반환합니다.
	@Override
    public int getSelectedAudioTrack(){
        
        if(player == null) return -1;

        if( selectedAudio < 0 ){
            if(selectedTrackIndex < 0) return -1;

            try{
                if(audioIds != null){
                    // audioIds holds Integer values. Comparing with the int selectedTrackIndex
                    // unboxes them, so values are compared, not references.
                    for(int i = 0; i < audioIds.size(); i++) if(audioIds.get(i) == selectedTrackIndex) return i;
                }
            }catch(Exception e){
                Log.e(TAG, "Exception", e);
                return -1;
            }
        }
        
        // With no user choice and no matching group, this is still the negative selectedAudio.
        return selectedAudio;
    }
    

	@Override
	public	Rational	getAspectRatio(){
		return (running == true && switching == false) ? videoAspectRatio : null;
	}


    //
    // ExoPlayer wrapping stuff  
    //

    private boolean initPlayer (com.google.android.exoplayer2.h.k mediaSource) {
        // Each call creates a new selector, allocator and load control, so nothing is shared with
        // an earlier player.
        if (mediaSource == null) return false;
        
		
        trackSelector = new com.google.android.exoplayer2.j.c(trackSelectionFactory);
        
        // Frame-rate matching needs both API 23 or later and the pref_key_afr preference;
        // otherwise frameRateSource stays null and checkFrameRate does nothing.
        boolean frameRateAjdust = Build.VERSION.SDK_INT >= 23 && MainActivity.preferences.getBoolean("pref_key_afr", false);
        
        allocator = new k(true, 65536);
		 
        int bufferTypeIndex = readBufferType(BUFFER_CONFIGS.length);
 
        // The row's first four columns and its byte total go into the load control, which uses the
        // same allocator that getSpeed and the loading callback read.
        bufferSize = BUFFER_CONFIGS[bufferTypeIndex][4];
        com.google.android.exoplayer2.c_2 loadControl = new com.google.android.exoplayer2.c_2.a()
                .a(allocator)
                .a(
                    BUFFER_CONFIGS[bufferTypeIndex][0],
                    BUFFER_CONFIGS[bufferTypeIndex][1],
                    BUFFER_CONFIGS[bufferTypeIndex][2],
                    BUFFER_CONFIGS[bufferTypeIndex][3]
                )
                .a(bufferSize)
                .a(false)
                .a();

        e_2 renderers;

        if(frameRateAjdust){
            FrameRateRenderer frameRateRenderer = new FrameRateRenderer(MainActivity.appContext);

            renderers = frameRateRenderer;
            frameRateSource = frameRateRenderer; // 실시간 프레임 레이트를 측정함
        }else{
            renderers = new e_2(MainActivity.appContext);
        }
        
		// ExoPlayer 생성
        player = h_2.a(renderers, trackSelector, loadControl);
		
        // These are the same three listeners that releasePlayer removes.
        player.a(playerEventListener);
        player.a(videoSizeListener);
        
        player.a(subtitleListener);
		
		
        try{
            // Without a surface here, setSurfaceView attaches one later.
            if(surfaceHolder != null) {
                player.a(surfaceHolder.getSurface());
                surfaceHolder.setKeepScreenOn(true);
            }

            player.a(false);
            // setupTracks calls player.a(true) when the first ready state arrives.
            player.a(mediaSource);
        }catch (Exception e) { 
			Log.e(TAG, e.getMessage(), e);
			return false;
		}
            
        return true;
    }
    

    /**
     * Example: f "video/avc", b 4500000, j 1920, k 1080, frameRate 29.97 gives "h264, 4500 kb/s,
     * 1920x1080, 29.9 fps". The rate is floored to one decimal, and the bitrate part is left out
     * entirely when b is zero or less.
     */
    private String describeVideoFormat(l_2 format) {
        if(format == null || format.f == null) return null;

        StringBuilder sb = new StringBuilder(128);

        switch(format.f){
            case "video/3gpp": sb.append("h263"); break;
            case "video/avc": sb.append("h264"); break;
            case "video/hevc": sb.append("h265"); break;
            case "video/mp4": sb.append("mpeg4"); break;
            case "video/mp4v-es": sb.append("mp4v"); break;
            case "video/mpeg2": sb.append("mpeg2"); break;
            case "video/wvc1": sb.append("wvc1"); break;
            case "video/x-vnd.on2.vp8": sb.append("vp8"); break;
            case "video/x-vnd.on2.vp9": sb.append("vp9"); break;
            case "video/webm": sb.append("webm"); break;
            case "video/x-unknown":
            default: sb.append("N/A"); break;
        }
        
        sb.append( ", ");

		if(format.b > 0){
			if(format.b < 1000) sb.append(String.format(Locale.US, "%d bit/s", format.b));
			else sb.append(String.format(Locale.US, "%d kb/s", format.b / 1000));
			sb.append( ", ");
		}
		
        if(format.j > 0 && format.k > 0) sb.append(String.format(Locale.US, "%dx%d", format.j, format.k));
		else sb.append("N/A");
		
        if(frameRate > 0){
			float val = (float)Math.floor(frameRate*10)/10;
			sb.append(String.format(Locale.US, ", %.1f fps", val));
		}else if(frameRate == 0) sb.append(", N/A fps");

        return sb.toString();
    }

    // 플레이어 상태 및 트랙 변경 이벤트 리스너
    private class PlayerEventListener implements v.a {

        /**
         * hasStartedBuffering makes setupTracks run once per player; wasBuffering records that a
         * buffering-start notice was sent and still needs its end notice.
         */
        private boolean hasStartedBuffering = false;
        private boolean wasBuffering = false;

        // 재생 파라미터 변경
        @Override
		public  void	a(u ps) {}

        // 타임라인 변경
        @Override
        public void a( ad timeline, Object manifest, int reason ) {}

        // 탐색 처리 완료
        @Override
        public void a() {
            // This call is ignored once the first check is pending, as checkFrameRate explains.
            checkFrameRate(false);
		}

        // 로딩 상태 변경: 로딩이 끝나면 할당된 버퍼 크기를 기록
        @Override
        public void a(boolean isLoading) {
            if (!isLoading && allocator != null) {
                int size = allocator.e();
                // Only a positive value replaces bufferSize, so an empty allocator keeps the
                // configured total.
                if(size > 0) bufferSize = size;
            }
        }

        // 재생 오류
        @Override
        public void a(f_2 error) {
            onError();
        }

        // 트랙 변경: 플레이어가 선택한 오디오 트랙 그룹 인덱스를 갱신
        @Override
        public void a(s trackGroups, com.google.android.exoplayer2.j.g trackSelections) {
            try{
                // If setupTracks has not yet found the audio renderer, this scans for it; when
                // several renderers match, the last one wins.
                if(audioTrackIndex < 0 && trackSelector != null && player != null) {
                    com.google.android.exoplayer2.j.e.a trackInfo = trackSelector.c();
                    if(trackInfo != null){
                        int cnt = trackInfo.a();
                        for(int i = 0; i < cnt; i++) if(player.a(i) == 1) audioTrackIndex = i;
                    }
                }
            
                com.google.android.exoplayer2.j.f selection = trackSelections.a(audioTrackIndex);
                if(selection == null) return;
                
                r group = selection.f();
                if(group == null) return;
                
                s groups = trackSelector.c().b(audioTrackIndex);
                if(groups == null) return;
                
                int index = -1;
                for(int i = 0; i < groups.b; ++i){
                    // Groups are compared by reference, so only the identical group object from
                    // the selector's info counts as a match.
                    if(groups.a(i) == group){
                        index = i;
                        break;
                    }
                }

                // Any exception in this method is swallowed, and selectedTrackIndex keeps its
                // previous value.
                if(index >= 0) selectedTrackIndex = index;
            }catch(Exception e){}
        }

        // 재생 상태 변경 (1: 유휴, 2: 버퍼링, 3: 준비됨, 4: 종료)
        @Override
        public void a(boolean playWhenReady, int playbackState) {
			// Leaving buffering for ready (3) or ended (4) sends exactly one end notice; state 4
			// then also goes on to onPlaybackEnded below.
			if(wasBuffering){
				switch (playbackState) {
					// 버퍼링이 끝났음을 알림
					case 3:
                    case 4:
						int buffered = 0;
						try{ buffered = player.g(); }catch(Exception e){ Log.e(TAG, "Exception", e); }
						notifyStateChange (3, buffered);
						wasBuffering = false;
						break;
				}
			}

            switch (playbackState) {
                case 2:
                    int buffered = 0;
                    try{ buffered = player.g(); }catch(Exception e){ Log.e(TAG, "Exception", e); }
					
                    // 버퍼링 시작을 알림
                    notifyStateChange (2, buffered);
					
                    wasBuffering = true;
                    break;
                case 4:
                case 1:
                    onPlaybackEnded();
                    break;
                case 3:
                    if (!hasStartedBuffering) {
                        hasStartedBuffering = true;
                        setupTracks();
                    }
                    break;
            }
        }


        // 반복 모드 변경
        @Override
        public void a_(int repeatMode) {}



        /**
         * releasePlayer calls this so the next player starts with both flags false.
         */
        void resetBufferFlags() {
            this.hasStartedBuffering = false;
            this.wasBuffering = false;
        }
    }

    private boolean notifyStateChange(int bufferingOrPlaying, int buffered) {

        // Code 2 sends events 6 and then 7 with the buffered value. Code 3 sends 3 when playing,
        // or 4 with PAUSE_AFTER_BUFFERING when paused. Any other code sends nothing; the result is
        // always true and the listener ignores it.
        switch(bufferingOrPlaying) {
            case 2:
                notifyListener (6, null);
				notifyListener (7, Integer.valueOf(buffered));
				return true;

            case 3:
                if (!prepared) {
                    notifyListener (3, null);
                } else {
                    // 일시정지 상태에서의 버퍼링 완료
                    notifyListener (4, "PAUSE_AFTER_BUFFERING");
                }
                return true;
        }
		
		return true;
    }

    private class VideoSizeListener implements com.google.android.exoplayer2.m.g {
        // 비디오 크기 변경
        @Override
        public void a( int width, int height, int rotationDegrees, float pixelWidthHeightRatio) {
            // Rotation is not passed on; only width, height and pixel ratio reach
            // onVideoSizeChanged.
            ExoPlayerWrapper.this.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
        }
        
        // 첫 프레임 렌더링
        @Override
        public void a() {}
    }
    
    // udp 스킴이면 UDP 데이터 소스, 아니면 기본 데이터 소스를 생성
    private class UdpDataSourceFactory implements com.google.android.exoplayer2.k.g.a {
        
        private boolean isUdp;
        private String userAgent;
        
        
        UdpDataSourceFactory(Uri uri, String userAgent){
            // The scheme is checked once, ignoring case. Each later a() call returns a new data
            // source of the chosen kind.
            this.isUdp = (uri != null && "udp".equalsIgnoreCase(uri.getScheme()));
            this.userAgent = userAgent;
        }
        
        
        @Override
        public com.google.android.exoplayer2.k.g a() {
            // The user agent goes only to the non-UDP data source; both kinds receive the shared
            // bandwidthMeter.
            if(isUdp) return new w(bandwidthMeter);
            else{

                return new m(MainActivity.appContext, bandwidthMeter,
                    userAgent,
                    true);
            }
        }
    }
    
}
