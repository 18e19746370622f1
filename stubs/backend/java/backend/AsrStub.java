package backend;

/**
 * Stand-in backend: the speech-recognition job API of asr.example (TutorialTextActivity:
 * /api/asr/caps, /api/asr/transcribe, /api/asr/job). No recognizer can be had on this machine,
 * so the stand-in says so: caps answers available=false with the reason, and the job endpoints
 * refuse with the same text, which the screen shows instead of a result.
 */
final class AsrStub {
    static final String REASON = "云端语音识别暂不可用：服务端没有语音识别模型";

    private AsrStub() {}

    static void register(StubBackend b) {
        b.route("asr.example", "GET", "/api/asr/caps", r -> Json.map("ok", true, "available", false, "reason", REASON,
                "langs", java.util.List.of()));
        b.route("asr.example", "POST", "/api/asr/transcribe", r -> Res.json(503, Json.map("ok", false, "error", REASON)));
        b.route("asr.example", "GET", "/api/asr/job", r -> Res.json(404, Json.map("ok", false, "status", "error", "error", "任务不存在：" + REASON)));
    }
}
