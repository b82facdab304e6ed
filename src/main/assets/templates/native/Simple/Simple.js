function OnStart()
{
	app.ShowPopup( "Hello World" );
}
