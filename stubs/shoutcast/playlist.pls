[playlist]
File1=http://localhost:8765/tone_a.ogg
Title1=First Tone
Length1=3
File2=http://localhost:8765/tone_b.ogg
Title2=Second Tone
Length2=3
NumberOfEntries=2
Version=2
