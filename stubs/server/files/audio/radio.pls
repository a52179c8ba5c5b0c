[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:8631/audio/tone_a.wav
Title1=Tone A
Length1=1
File2=http://127.0.0.1:8631/audio/tone_b.wav
Title2=Tone B
Length2=1
Version=2
