#!/usr/bin/env python3
# Writes the short test tones that the radio playlists play and the cache downloads: the stub
# server's remote files and the radio screens' assets. Half a second of a sine tone each, 8 kHz, 8-bit mono WAV.
import math
import os
import wave

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
TONES = {
    "stubs/server/files/audio/tone_a.wav": 440,
    "stubs/server/files/audio/tone_b.wav": 523,
    "stubs/server/files/audio/tone_c.wav": 659,
    "stubs/server/files/cache/track1.wav": 440,
    "src/main/assets/Radio167155/radio_playlist_22/chime.wav": 880,
    "src/main/assets/Radio167156/radio_playlist_21/chime.wav": 784,
}

for path, freq in TONES.items():
    full = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    rate = 8000
    frames = bytes(int(128 + 100 * math.sin(2 * math.pi * freq * i / rate)) for i in range(rate // 2))
    with wave.open(full, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(rate)
        w.writeframes(frames)
