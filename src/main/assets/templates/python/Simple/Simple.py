print( "Hello World" )
